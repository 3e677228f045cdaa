/*
 * Hosts the soundtrack picker by placing a SoundtracksFragment under a fixed tag in the toolbar
 * layout. The public constants give the request code for starting the picker and the key names for
 * the chosen soundtrack's remote id, local path and title. A screen view is recorded each time the
 * activity starts. Back presses go only to the fragment, which is found again by tag after
 * recreation.
 */
package ru.cyvavo.together;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import ru.cyvavo.together.views.ActionBarListActivity;
import ru.cyvavo.together.views.fragments.SoundtracksFragment;

public class SoundtracksActivity extends ActionBarListActivity {
    /**
     * Request code for choosing a soundtrack; the three keys below are the extra names for the
     * selected track's details.
     */
    public static final int SELECT_SOUNDTRACK_REQUEST_CODE = 0x1990;

    public static final String SOUNDTRACK_REMOTE_ID = "soundtrackRemoteId";
    public static final String SOUNDTRACK_LOCAL_PATH = "soundtrackLocalPath";
    public static final String SOUNDTRACK_TITLE = "soundtrackTitle";

    private SoundtracksFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_base);
        initActionBar();
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            currentFragment = new SoundtracksFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment, "CURRENT_FRAGMENT_TAG");
            transaction.commit();
        }
    }

    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_together);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.action_bar_label_soundtracks);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Recorded after super.onStart, so the view is logged on every start, including a return
        // from another activity.
        ga.trackView("Appear to Soundtracks");
    }

    @Override
    public void onBackPressed() {
        // The restored fragment is looked up by tag when the field is null, which is the case
        // after recreation.
        if (currentFragment == null) {
            currentFragment = (SoundtracksFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        }
        // When no fragment is found the press has no effect, because super.onBackPressed is never
        // called here.
        if (currentFragment != null) {
            currentFragment.onBackPressed();
        }
    }
}
