/*
 * Hosts ChooseSaveModeFragment under a toolbar with Up acting as Back, and exposes the request
 * code and the extra key for the selected option. The fragment is added without a tag and only on
 * first creation, and the field is not read afterwards. onStart runs super first, then tracking
 * and acquireBinding. onStop ends tracking and releases the binding before super.
 */
package ru.cyvavo.together;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.cyvavo.together.views.fragments.ChooseSaveModeFragment;

public class ChooseSaveModeActivity extends BindingActivity {

    public static final int CHANGE_SAVE_MODE_REQUEST_CODE = 731;
    public static final String SELECTED_OPTION_EXTRA = "selectedOption";

    private ChooseSaveModeFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_base);

        initActionBar();
        if (savedInstanceState == null){
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            currentFragment = new ChooseSaveModeFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment);
            transaction.commit();
        }
    }

    private void initActionBar(){
        // If the layout has no such toolbar, the action bar setup is skipped entirely.
        toolbar = (Toolbar)findViewById(R.id.toolbar_together);

        if (toolbar != null){
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.action_bar_label_save_policy);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId())
        {
            // Up is routed through onBackPressed, so it matches the Back key.
            case android.R.id.home:
                onBackPressed();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    protected void onStart(){
        super.onStart();
        ga.startActivity(this);
        ga.trackView("Appear to Storage Policy");
        app.acquireBinding();
    }

    @Override
    protected void onStop(){
        ga.stopActivity(this);
        app.releaseBinding();
        super.onStop();
    }
}
