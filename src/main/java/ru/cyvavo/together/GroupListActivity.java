/*
 * Hosts the group list screen by placing a GroupListFragment under a fixed tag in the toolbar
 * layout. Back presses go to that fragment, which is found again by tag after recreation, and the
 * activity's own back handling runs only when no fragment can be found. The three public constants
 * are intent extra key names.
 */
package ru.cyvavo.together;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import ru.cyvavo.together.views.fragments.GroupListFragment;

public class GroupListActivity extends BindingActivity {
    public static final String INTENT_PARAM_GROUP_TYPE = "type";
    public static final String INTENT_PARAM_KEY = "key";
    public static final String INTENT_PARAM_BASE_URI = "baseUri";
    private GroupListFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_base);
        initActionBar();
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            currentFragment = new GroupListFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment, "CURRENT_FRAGMENT_TAG");
            transaction.commit();
        }
    }

    /**
     * Unlike the sibling screens, no toolbar title is set here, only the up arrow.
     */
    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_together);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        ensureFragment();
        if (currentFragment != null) {
            currentFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Needed because a recreated activity keeps the restored fragment in the manager while this
     * field starts out null.
     */
    private void ensureFragment() {
        if (currentFragment == null) {
            currentFragment = (GroupListFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        }
    }
}
