/*
 * Hosts the image modification screen by placing a PhotoEditorFragment under a fixed tag in the
 * toolbar layout and titling the toolbar for that task. Back presses are routed to the fragment,
 * which is recovered by tag after recreation, and fall back to default handling only when no
 * fragment exists. MODIFY_IMAGE_REQUEST_CODE is a request code constant for starting this flow.
 */
package ru.cyvavo.together;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import ru.cyvavo.together.views.fragments.PhotoEditorFragment;

public class PhotoEditorActivity extends BindingActivity {
    public static final int MODIFY_IMAGE_REQUEST_CODE = 1134;
    private PhotoEditorFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_base);
        initActionBar();
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            currentFragment = new PhotoEditorFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment, "CURRENT_FRAGMENT_TAG");
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // After recreation the field is null while the restored fragment is still in the manager,
        // so it is looked up by the same tag used when it was added.
        if (currentFragment == null) {
            currentFragment = (PhotoEditorFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        }
        // The fragment fully replaces default back handling here; the activity closes through
        // super only when no fragment is present.
        if (currentFragment != null) {
            currentFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_together);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.action_bar_modify_image);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

}
