/*
 * Hosts the downloads screen inside the shared toolbar layout. On first creation it puts a new
 * DownloadsFragment into the fragment_for_replace container; on a restored creation it leaves the
 * copy the fragment manager brings back. onStart and onStop wrap the visible period with paired
 * start and stop calls on app.ga.
 */
package ru.cyvavo.together;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.views.ActionBarListActivity;
import ru.cyvavo.together.views.fragments.DownloadsFragment;

public class DownloadsActivity extends ActionBarListActivity {
    private DownloadsFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_base);
        initActionBar();
        // A non-null bundle means the activity is being recreated and the fragment manager
        // restores its fragments, so a new fragment is built only on first launch.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            currentFragment = new DownloadsFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment);
            transaction.commit();
        }
    }

    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_together);
        // The layout may lack the toolbar view; the action bar setup is then skipped, which keeps
        // getSupportActionBar from being called with no bar set.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.action_bar_label_downloads);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after super.onStart, and onStop makes the matching stop call before super.onStop,
        // so the two calls bracket the started state.
        app.ga.startActivity(this);
        app.ga.trackUploadScreen(app.getIsNetworkConnected(), app.getIsNetworkWifi(), Model.getInstance().config.isUseCellular());
    }

    @Override
    protected void onStop() {
        app.ga.stopActivity(this);
        super.onStop();
    }
}
