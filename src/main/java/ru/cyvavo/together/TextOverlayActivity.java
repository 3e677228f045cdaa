/*
 * Hosts one TextOverlayFragment under a toolbar, in the same way as the stickers screen, but also
 * postpones its enter transition. onCreate adds the fragment once under a fixed tag, back presses
 * are passed to it, and onDestroy clears the cached fragment reference.
 */
package ru.cyvavo.together;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import ru.cyvavo.together.views.fragments.TextOverlayFragment;

public class TextOverlayActivity extends BindingActivity {

    public static final String INTENT_PARAM_LOCAL_ID = "localId";
    public static final String INTENT_PARAM_CONTENT_TYPE = "contentType";
    public static final String INTENT_PARAM_CONTENT_DURATION = "contentDuration";
    public static final String INTENT_PARAM_CONTENT_SOURCE = "contentSource";
    public static final String INTENT_PARAM_CONTENT_DESTINATION = "contentDestination";

    /**
     * A caller can pass this code when starting the activity for a result, so it can tell this
     * screen's result apart from others.
     */
    public static final int TEXT_OVERLAY_REQUEST_CODE = 674;

    private TextOverlayFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_base);
        initActionBar();
        // Holds the enter transition until startPostponedEnterTransition is called, so the
        // animation can wait for the fragment's views.
        ActivityCompat.postponeEnterTransition(this);
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            currentFragment = new TextOverlayFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment, "CURRENT_FRAGMENT_TAG");
            transaction.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ga.trackView("Appear to Edit text");
    }

    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_together);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.action_bar_label_text_overlay);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // After recreation this field is null because onCreate assigns it only on first creation,
        // so the fragment is looked up by the tag it was added under.
        if(currentFragment == null)
            currentFragment = (TextOverlayFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        if (currentFragment != null) {
            currentFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the reference so the fragment is no longer held once the activity is gone.
        currentFragment = null;
    }
}
