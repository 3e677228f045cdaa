/*
 * Hosts the record editing screen by placing a SaveRecordFragment under a fixed tag in the toolbar
 * layout, hiding the status_bar view, and switching the window to RGBA_8888 once it is attached.
 * Back presses go to the fragment, which is found again by tag after recreation. Only activity
 * results with request codes 674, 678 and 8791 are forwarded to the fragment.
 */
package ru.cyvavo.together;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import ru.cyvavo.together.views.fragments.SaveRecordFragment;

public class SaveRecordActivity extends BindingActivity{
    private SaveRecordFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_base);
        initActionBar();
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            currentFragment = new SaveRecordFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment, "CURRENT_FRAGMENT_TAG");
            transaction.commit();
        }
    }

    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_together);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.action_bar_edit_record);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The status bar view is hidden only on this path, where the toolbar was found; if the
            // layout has no toolbar, status_bar stays visible.
            findViewById(R.id.status_bar).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // After recreation the restored fragment is in the manager but not in the field, so it is
        // fetched by the tag it was added under.
        if (currentFragment == null) {
            currentFragment = (SaveRecordFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        }
        if (currentFragment != null) {
            currentFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set after the superclass attach so the window exists; this asks for 32-bit pixels with
        // an alpha channel.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentFragment = null;
    }

    /**
     * super.onActivityResult runs for every result, while only the three listed request codes
     * reach the fragment. Any other code, for example 100, stops after super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 674:
            case 678:
            case 8791:
                // Uses the field as it stands, which holds the fragment after the first creation
                // or after a back press has looked it up by tag.
                if (currentFragment != null) {
                    currentFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }
}
