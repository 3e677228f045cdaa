/*
 * Contract for a photo preview that shows an effect chosen by integer id with optional per-effect
 * settings, plus a screen image and a premium flag.
 */
package ru.cyvavo.together.views.contentcontainer;

import ru.cyvavo.together.views.fragments.effects.specific.BaseEffectSpecific;

public interface IPhotoWithEffectPreviewElement extends IAlbumContentBase {
    void setEffectId(int effectId, BaseEffectSpecific effectSpecific);

    int getEffectId();

    void setScreen(String remoteUrl, String localUrl);

    void setPremium(boolean isPremium);
}
