/*
 * Hosts the screen for picking existing records by placing a PickRecordsFragment under a fixed tag
 * in the toolbar layout. The window is switched to a 32-bit RGBA format once it is attached. Every
 * back press goes to the fragment, found again by tag after recreation, and the activity's default
 * back handling is never called.
 */
package ru.cyvavo.together;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import ru.cyvavo.together.views.fragments.PickRecordsFragment;

public class PickRecordsActivity extends BindingActivity {

    private PickRecordsFragment currentFragment;

    /**
     * Request code for selecting existing videos; its value differs from
     * PickVideosActivity.SELECT_VIDEOS_REQUEST_CODE, so a caller can tell the two results apart.
     */
    public static final int SELECT_EXISTING_VIDEOS_REQUEST_CODE = 0xBC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_base);
        initActionBar();
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            currentFragment = new PickRecordsFragment();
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

    /**
     * The format is set after super.onAttachedToWindow, once the window exists, and asks for 8
     * bits per channel including alpha.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onBackPressed() {
        if (currentFragment == null) {
            currentFragment = (PickRecordsFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        }
        // When no fragment is found, the press does nothing, because super.onBackPressed is not
        // called on either path.
        if (currentFragment != null) {
            currentFragment.onBackPressed();
        }
    }
}
