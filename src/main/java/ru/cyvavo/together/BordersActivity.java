/*
 * Hosts BordersFragment under a toolbar and records a view on each start. The fragment is created
 * with the shared tag, and only on first creation. Back presses go to that fragment, and the
 * activity's own Back runs only when no fragment exists. The intent keys and the request code are
 * public constants for callers.
 */
package ru.cyvavo.together;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import ru.cyvavo.together.views.fragments.BordersFragment;

public class BordersActivity extends BindingActivity {

    public static final String INTENT_PARAM_LOCAL_ID = "localId";
    public static final String INTENT_PARAM_BORDER_REMOTE_ID = "borderRemoteId";

    public static final int BORDER_REQUEST_CODE = 874;

    private BordersFragment currentFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_base);
        initActionBar();

        if (savedInstanceState == null){
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            currentFragment = new BordersFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment, CURRENT_FRAGMENT_TAG);
            transaction.commit();
        }
    }

    private void initActionBar(){
        toolbar = (Toolbar)findViewById(R.id.toolbar_together);

        if (toolbar != null){
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.action_bar_label_border);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart(){
        // super runs first, so the base class starts tracking before this view is reported.
        super.onStart();
        ga.trackView("Appear to Change Border");
    }

    @Override
    public void onBackPressed() {
        // After recreation the field is null because onCreate skipped creating the fragment. The
        // fragment is then fetched by tag and kept in the field.
        if (currentFragment == null) {
            FragmentManager manager = getSupportFragmentManager();
            currentFragment = (BordersFragment) manager.findFragmentByTag(CURRENT_FRAGMENT_TAG);
        }

        if (currentFragment != null) {
            currentFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
