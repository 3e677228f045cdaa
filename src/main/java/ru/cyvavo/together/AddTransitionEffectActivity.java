/*
 * Hosts AddTransitionEffectFragment, tagged CURRENT_FRAGMENT_TAG, under a toolbar and hands Back
 * presses to it. The enter transition is postponed in onCreate and stays on hold until
 * startPostponedEnterTransition is called for this activity. After recreation the fragment manager
 * restores the fragment instead of this code creating it, and the field is refilled later by
 * looking up the tag. The public constants are the request code and the extra keys used with this
 * screen.
 */
package ru.cyvavo.together;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import ru.cyvavo.together.views.fragments.AddTransitionEffectFragment;

public class AddTransitionEffectActivity extends BindingActivity {

    public static final int TRANSITION_EFFECT_REQUEST_CODE = 6781;

    public final static String INTENT_PARAM_LOCAL_ID = "localId";
    public final static String INTENT_PARAM_ALBUM_ID = "albumLocalId";
    public final static String INTENT_PARAM_CONTENT_TYPE = "contentType";

    public final static String KEY_TRANSITION_DATA = "transition_data";
    public final static String KEY_INDEX_TO = "video_to";

    private AddTransitionEffectFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transition_effects);

        initActionBar();

        ActivityCompat.postponeEnterTransition(this);

        // ensureCurrentFragment later searches for the tag given here.
        if (savedInstanceState == null){
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            currentFragment = new AddTransitionEffectFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment, CURRENT_FRAGMENT_TAG);
            transaction.commit();
        }
    }


    private void initActionBar(){
        toolbar = (Toolbar)findViewById(R.id.toolbar_together);

        if (toolbar != null){
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.action_bar_label_transition);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        ga.trackView("Appear to Apply Transition");
    }


    /**
     * When the fragment exists, it alone handles Back, so the activity closes only if the fragment
     * closes it. super runs only when no fragment can be found.
     */
    @Override
    public void onBackPressed() {
        ensureCurrentFragment();

        if (currentFragment != null) {
            currentFragment.onBackPressed();
        } else {
        	super.onBackPressed();
        }
    }


    /**
     * Fills currentFragment from the fragment manager when the field is null, as it is after
     * recreation.
     */
    private void ensureCurrentFragment() {
        if (currentFragment == null) {
            FragmentManager manager = getSupportFragmentManager();
            currentFragment = (AddTransitionEffectFragment) manager.findFragmentByTag(CURRENT_FRAGMENT_TAG);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentFragment = null;
    }
}
