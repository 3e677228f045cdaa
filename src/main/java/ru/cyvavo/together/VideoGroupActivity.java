/*
 * Hosts a single AlbumCardFragment under a toolbar with an up arrow, and sends both the up arrow
 * and the back key to that fragment's own back handling. The fragment is added only on a first
 * create. After a restore it is found again by its tag the first time back is pressed. The two
 * public constants name intent extras for this screen.
 */
package ru.cyvavo.together;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.views.actionbars.VideoGroupEditableTitle;
import ru.cyvavo.together.views.fragments.AlbumCardFragment;

public class VideoGroupActivity extends BindingActivity {
    public static final String INTENT_PARAM_KEY = "album_id";
    public static final String INTENT_PARAM_BASE_URI = "baseUri";
    private AlbumCardFragment currentFragment;
    private VideoGroupEditableTitle editableTitleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_card);
        initActionBar();
        // Skipped on restore because the fragment manager recreates the fragment itself.
        // currentFragment then stays null until onBackPressed looks it up.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            currentFragment = new AlbumCardFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment, "CURRENT_FRAGMENT_TAG");
            transaction.commit();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        TLog.i(this, "onResume");
    }

    private void initActionBar() {
        // toolbar is not declared in this class, so the field is inherited from BindingActivity.
        // The action bar is set up only when the layout contains the toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar_together);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    public VideoGroupEditableTitle getEditableTitleView() {
        return editableTitleView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is handled as a back press, so it also reaches the fragment.
                this.onBackPressed();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        // Back never calls super, so leaving the screen is up to the fragment. When no fragment is
        // found, back does nothing.
        if (currentFragment == null) {
            currentFragment = (AlbumCardFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        }

        if (currentFragment != null) {
            currentFragment.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the fragment and the inherited toolbar references after destruction.
        super.onDestroy();
        currentFragment = null;
        toolbar = null;
    }

}
