/*
 * Shows the premium upgrade screen by placing a GoPremiumFragment under a fixed tag in the toolbar
 * layout. Each time the activity starts, it records a view and, only for users who are not yet
 * premium, tracks the feature named in the launching intent's extras. Activity results are
 * forwarded to the fragment, which is found again by tag if the activity was recreated and the
 * field is still null.
 */
package ru.cyvavo.together;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.presenters.PremiumTrackingHelper;
import ru.cyvavo.together.views.fragments.GoPremiumFragment;

public class GoPremiumActivity extends BindingActivity {
    private GoPremiumFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_base);
        initActionBar();
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            currentFragment = new GoPremiumFragment();
            // The tag is the only link to the fragment after recreation, because currentFragment
            // is set only on the first-launch path.
            transaction.replace(R.id.fragment_for_replace, currentFragment, "CURRENT_FRAGMENT_TAG");
            transaction.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ga.trackView("Appear to PREMIUM");
        trackPremiumScreen();
    }

    /**
     * Tracking is skipped for premium users. The intent's extras are passed as they are, so they
     * are null when the activity was started without any.
     */
    private final void trackPremiumScreen() {
        if (!Model.getInstance().auth.getIsUserPremium()) {
            PremiumTrackingHelper.trackFeature(getIntent().getExtras());
        }
    }

    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_together);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.action_bar_label_premium);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Results reach the activity first; the fragment is looked up before forwarding, and if none
     * is found the result is not passed on.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int responseCode, final Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        ensureFragment();
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, responseCode, data);
        }
    }

    /**
     * Fills the field from the fragment manager only when it is null, so after recreation the
     * restored fragment is used rather than a new one.
     */
    private void ensureFragment() {
        if (currentFragment == null) {
            currentFragment = (GoPremiumFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
