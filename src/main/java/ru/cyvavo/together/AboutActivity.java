/*
 * Shows AboutFragment under a toolbar whose Up button acts as Back, and records a screen view on
 * each start. The fragment is added only on first creation, because the fragment manager restores
 * it after recreation. Binding and tracking start before super.onStart() and stop before
 * super.onStop().
 */
package ru.cyvavo.together;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.cyvavo.together.views.fragments.AboutFragment;

public class AboutActivity extends BindingActivity {

    private AboutFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_base);

        initActionBar();

        if (savedInstanceState == null){
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            currentFragment = new AboutFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment);
            transaction.commit();
        }
    }

    private void initActionBar(){
        // The layout may lack this toolbar. In that case no action bar is set and
        // getSupportActionBar() is never touched.
        toolbar = (Toolbar)findViewById(R.id.toolbar_together);

        if (toolbar != null){
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.action_bar_label_about);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId())
        {
            // Up is routed through onBackPressed, so it behaves exactly like the Back key.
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
        // This acquireBinding is paired with the releaseBinding in onStop.
        app.acquireBinding();
        ga.startActivity(this);
        ga.trackView("Appear to About");

        super.onStart();
    }

    @Override
    protected void onStop(){
        app.releaseBinding();
        ga.stopActivity(this);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentFragment = null;
    }
}
