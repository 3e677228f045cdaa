/*
 * Hosts the video picking screen by placing a PickVideosFragment under a fixed tag in the toolbar
 * layout. Back presses go to the fragment, which is found again by tag after recreation, and
 * default handling runs only when none exists. The field is cleared when the activity is
 * destroyed.
 */
package ru.cyvavo.together;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import ru.cyvavo.together.views.fragments.PickVideosFragment;

public class PickVideosActivity extends BindingActivity {
    private PickVideosFragment currentFragment;
    /**
     * Request code for this picker; it differs from PickRecordsActivity's code so results from the
     * two can be told apart.
     */
    public static final int SELECT_VIDEOS_REQUEST_CODE = 0xBB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_base);
        initActionBar();
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            currentFragment = new PickVideosFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment, "CURRENT_FRAGMENT_TAG");
            transaction.commit();
        }
    }

    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_together);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.action_bar_label_pick_videos);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // The lookup covers the recreated case, where the fragment manager restored the fragment
        // but this field was never assigned.
        if (currentFragment == null) {
            currentFragment = (PickVideosFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        }
        if (currentFragment != null) {
            currentFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Drops the activity's reference once it is destroyed; any later back press would have to look
     * the fragment up by tag again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentFragment = null;
    }
}
