/*
 * Hosts AddVideoEffectFragment plus an optional settings fragment for the chosen effect. The
 * selected effect id survives recreation through the saved state, and onSelectEffect swaps the
 * settings panel in the second container. Values picked in a panel reach the main fragment through
 * transferSelectedValue along with that effect id. notifyProcessingDone disables the panel. Back
 * presses go to the main fragment, which is looked up by tag when the field is empty.
 */
package ru.cyvavo.together;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import ru.cyvavo.together.views.fragments.AddVideoEffectFragment;
import ru.cyvavo.together.views.fragments.effects.BaseEffectConfigFragment;
import ru.cyvavo.together.views.fragments.effects.BlurEffectConfigFragment;
import ru.cyvavo.together.views.fragments.effects.SepiaEffectConfigFragment;
import ru.cyvavo.together.views.fragments.effects.SketchEffectConfigFragment;
import ru.cyvavo.together.views.fragments.effects.specific.BaseEffectSpecific;

/**
 * Теперь это не только редактирование видеоэффектов, но и текста для видео
 */
public class AddVideoEffectActivity extends BindingActivity {

    public static final int VIDEO_EFFECT_REQUEST_CODE = 678;

    public final static String INTENT_PARAM_LOCAL_ID = "localId";
    public final static String INTENT_PARAM_CONTENT_TYPE = "contentType";
    public final static String INTENT_PARAM_CONTENT_SOURCE = "contentSource";
    public final static String INTENT_PARAM_CONTENT_DESTINATION = "contentDestination";
    public final static String INTENT_PARAM_CONTENT_DURATION = "contentDuration";

    /**
     * Saved-state key for currentSelectedEffect.
     */
    private static final String PARAM_EFFECT_ID = "effectId";
    /**
     * Tag of the settings fragment. It is used to find and remove the panel when an effect without
     * settings is chosen.
     */
    private static final String EFFECT_FRAGMENT_TAG = "EFFECT_FRAGMENT_TAG";

    private AddVideoEffectFragment currentFragment;
    private BaseEffectConfigFragment effectSettingsFragment;

    /**
     * Id of the current effect. It is 0 until one is chosen or restored, and 0 maps to no settings
     * fragment.
     */
    private int currentSelectedEffect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_effects);

        initActionBar();

        ActivityCompat.postponeEnterTransition(this);

        if (savedInstanceState == null){
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            currentFragment = new AddVideoEffectFragment();
            transaction.replace(R.id.fragment_for_replace, currentFragment, CURRENT_FRAGMENT_TAG);
            transaction.commit();
        }

        // Only the id is restored here. The settings fragment comes back through the fragment
        // manager, so effectSettingsFragment stays null until the next selection.
        if (savedInstanceState != null){
            if (savedInstanceState.containsKey(PARAM_EFFECT_ID)){
                this.currentSelectedEffect = savedInstanceState.getInt(PARAM_EFFECT_ID);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        outState.putInt(PARAM_EFFECT_ID, currentSelectedEffect);
        super.onSaveInstanceState(outState);
    }


    private void initActionBar(){
        toolbar = (Toolbar)findViewById(R.id.toolbar_together);

        if (toolbar != null){
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.action_bar_label_text_overlay);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        ga.trackView("Appear to Change Filter");
    }

    public void onSelectEffect(int selectedEffect) {
        this.currentSelectedEffect = selectedEffect;
        manageSelectedEffect();
    }

    /**
     * Disables the settings panel held in effectSettingsFragment. If none is held, it does
     * nothing.
     */
    public void notifyProcessingDone(){
        if (effectSettingsFragment != null){
            effectSettingsFragment.setEnabled(false);
        }
    }

    /**
     * Maps the effect id to its settings fragment: 23 is sepia, 26 is blur and 27 is sketch. For
     * example, onSelectEffect(26) puts a BlurEffectConfigFragment into the settings container and
     * replaces any earlier panel. An id such as 5 has no panel, so the fragment already tagged
     * EFFECT_FRAGMENT_TAG, if there is one, is removed.
     */
    private void manageSelectedEffect(){
        switch(currentSelectedEffect) {
            case 23: // sepia
                effectSettingsFragment = new SepiaEffectConfigFragment();
                break;
            case 26: // blur
                effectSettingsFragment = new BlurEffectConfigFragment();
                break;
            case 27: // sketch
                effectSettingsFragment = new SketchEffectConfigFragment();
                break;

            default:
                effectSettingsFragment = null;
                break;
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        if (this.effectSettingsFragment != null){
            transaction.replace(R.id.fragment_effect_settings_for_replace, this.effectSettingsFragment, EFFECT_FRAGMENT_TAG);
            transaction.commit();
        }
        else {
            // With no new panel, the shown panel is looked up by tag, because the switch has just
            // set the field to null.
            this.effectSettingsFragment = (BaseEffectConfigFragment)manager.findFragmentByTag(EFFECT_FRAGMENT_TAG);
            if (this.effectSettingsFragment != null){
                transaction.remove(this.effectSettingsFragment).commit();
            }
        }
    }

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
     * Forwards a setting value together with the id of the effect it belongs to. Nothing happens
     * if the main fragment can't be found.
     */
    public void transferSelectedValue(BaseEffectSpecific selectedEffect){
        ensureCurrentFragment();

        if (currentFragment != null){
            currentFragment.applyEffectSpecificValue(currentSelectedEffect, selectedEffect);
        }
    }

    private void ensureCurrentFragment() {
        if (currentFragment == null) {
            FragmentManager manager = getSupportFragmentManager();
            currentFragment = (AddVideoEffectFragment) manager.findFragmentByTag(CURRENT_FRAGMENT_TAG);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentFragment = null;
        effectSettingsFragment = null;
    }
}
