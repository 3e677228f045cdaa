/*
 * Stand-in for ShowcaseView's OnShowcaseEventListener (com.github.amlcurran.showcaseview), which
 * is not available in the form the app uses: the served versions (5.3.0 to 5.4.3) lack
 * setSingleShotId, showHintImage and a public hasShot, and 5.4.1+ add a listener method the app
 * does not implement.
 */
package com.github.amlcurran.showcaseview;

public interface OnShowcaseEventListener {
    void onShowcaseViewHide(ShowcaseView showcaseView);

    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    void onShowcaseViewShow(ShowcaseView showcaseView);
}
