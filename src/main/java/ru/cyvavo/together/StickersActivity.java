/*
 * Hosts one StickersFragment under a toolbar with an up-enabled action bar and hands back presses
 * to that fragment. The intent-key constants and request code are for callers that launch this
 * screen. The fragment field can be null after recreation, so onBackPressed falls back to finding
 * the fragment by its tag.
 */
package ru.cyvavo.together;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import ru.cyvavo.together.views.fragments.StickersFragment;

public class StickersActivity extends BindingActivity {

    public static final String INTENT_PARAM_LOCAL_ID = "localId";
    public static final String INTENT_PARAM_CONTENT_DURATION = "contentDuration";
    public static final String INTENT_PARAM_CONTENT_SOURCE = "contentSource";
    public static final String INTENT_PARAM_CONTENT_DESTINATION = "contentDest";

    public static final int STICKER_REQUEST_CODE = 8791;

    private StickersFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_base);
        initActionBar();
        // This runs only on first creation, because after recreation the fragment manager restores
        // the fragment itself and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            currentFragment  = new StickersFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment, "CURRENT_FRAGMENT_TAG");
            transaction.commit();
        }
    }

    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_together);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.action_bar_label_stickers);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ga.trackView("Appear to Change Sticker");
    }

    @Override
    public void onBackPressed() {
        // Finds the restored fragment by the tag used in onCreate, and the back press then goes to
        // that fragment; super runs only when no fragment exists.
        if(currentFragment == null) currentFragment = (StickersFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        if(currentFragment != null) currentFragment.onBackPressed();
        else super.onBackPressed();
    }
}
