/*
 * Hosts the photo saving and editing screen by placing a SavePhotoFragment under a fixed tag in
 * the toolbar layout. A boolean intent extra can ask for the fragment's context chooser to open,
 * and this happens once, when the window is first attached. The public constants are the intent
 * extra keys for this screen. Back presses go to the fragment and then always to the default
 * handling.
 */
package ru.cyvavo.together;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import ru.cyvavo.together.views.fragments.SavePhotoFragment;

public class SavePhotoActivity extends BindingActivity {
    public static final String INTENT_PARAM_PHOTO_ID = "localId";
    public static final String INTENT_PARAM_ALBUM_MONGO_ID = "albumMongoId";
    public static final String INTENT_PARAM_ALBUM_TITLE = "albumTitle";
    public static final String INTENT_PARAM_OPEN_MENU = "openMenu";

    private SavePhotoFragment currentFragment;
    /**
     * One-shot flag: it is set from the intent in onCreate and cleared after the first window
     * attach, so the chooser does not reopen on later attaches.
     */
    private boolean openContextMenu = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_base);
        initActionBar();
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read on every creation, including recreation, and defaults to false
            // when it is absent.
            openContextMenu = intent.getBooleanExtra(INTENT_PARAM_OPEN_MENU, false);
        }
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            currentFragment = new SavePhotoFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment, "CURRENT_FRAGMENT_TAG");
            transaction.commit();
        }
    }

    /**
     * The chooser waits for the window to be attached, which happens after onCreate. If the
     * activity was recreated, the field is null, so the chooser is skipped but the flag is still
     * cleared.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (openContextMenu) {
            if (currentFragment != null) {
                currentFragment.showContextChooser();
            }
            openContextMenu = false;
        }
    }

    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_together);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.action_bar_edit_image);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (currentFragment == null) {
            currentFragment = (SavePhotoFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        }
        // The fragment is notified first, and super.onBackPressed then runs on every path, so the
        // activity always handles the press after the fragment.
        if (currentFragment != null) {
            currentFragment.onBackPressed();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentFragment = null;
    }
}
