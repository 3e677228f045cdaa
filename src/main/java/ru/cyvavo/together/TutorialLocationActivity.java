/*
 * Tutorial step that checks for a device location, lets the user open the system location settings
 * when access is missing, and then goes on to TutorialMusicActivity. checkLocality shows a
 * checking state, asks GoogleLocationUtil for a location and right away shows the result of
 * isLocalityFresh. A LocalityEvent with error code 333 then switches the screen to a settings
 * prompt. Coming back from the settings screen counts one attempt and runs the check again, and
 * after one attempt the button only moves on. The activity stays registered with the application
 * event bus from onCreate until goNext or onDestroy.
 */
package ru.cyvavo.together;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.events.locality.LocalityEvent;
import ru.cyvavo.together.manager.GAManager;
import ru.cyvavo.together.utils.location.GoogleLocationUtil;

public class TutorialLocationActivity  extends ActionBarActivity{

    /**
     * Lets onActivityResult tell the settings screen's result apart from any other result.
     */
    private static final int REQUEST_CODE_LOCATION = 8446;
    private TextView stateInfo;
    private View stateLayout;
    private TextView stateLayoutTextView;
    private View stateLayoutProgress;
    private Button button;
    private TogetherApplication app = TogetherApplication.getInstance();
    private GAManager ga  = this.app.ga;
    /**
     * Set by an error-333 event. A click clears it as it opens the settings screen.
     */
    private boolean needGrantAccessability = false;
    /**
     * Counts returns from the settings screen. At 1, both the button label and onClick switch to
     * moving on.
     */
    private int triedToTurnGPSOn = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.tutorial_location);
        stateInfo = (TextView) this.findViewById(R.id.tutorial_location_state_info);
        stateLayout = this.findViewById(R.id.tutorial_location_layout);
        stateLayoutTextView = (TextView)this.findViewById(R.id.tutorial_location_state);
        stateLayoutProgress = this.findViewById(R.id.tutorial_location_state_progress);
        button = (Button) this.findViewById(R.id.tutorial_location_button);

        // Stays registered until goNext or onDestroy unregisters it.
        TogetherApplication.getInstance().eventBus.register(this);
        checkLocality();
    }

    private void checkLocality(){
        button.setVisibility(View.INVISIBLE);
        stateInfo.setVisibility(View.VISIBLE);
        stateInfo.setText(R.string.tutorial_location_state_fault);
        stateLayout.setVisibility(View.VISIBLE);
        stateLayoutProgress.setVisibility(View.VISIBLE);
        stateLayoutTextView.setText(R.string.tutorial_location_state_checking);
        GoogleLocationUtil.getInstance().askForLocality(this);
        // Shows an outcome at once, before any event arrives. Both branches make the button
        // visible, so the user can continue even without a fresh location.
        checkLocalitySuccess();
    }

    @Subscribe
    public void onLocalityError(LocalityEvent e){
        // A null event or any other error code falls back to the freshness check.
        if (e!=null && e.getErrorCode() == 333){
            needGrantAccessability = true;
            button.setVisibility(View.VISIBLE);
            // After one settings attempt the label becomes the continue text, which matches
            // onClick calling goNext in that state.
            button.setText(triedToTurnGPSOn == 1 ? R.string.tutorial_make_video_button : R.string.tutorial_location_button);
            stateInfo.setVisibility(View.VISIBLE);
            stateInfo.setText(R.string.tutorial_location_state_fault);
            stateLayout.setVisibility(View.GONE);
        }else {
            checkLocalitySuccess();
        }
    }

    private void checkLocalitySuccess() {
        if (GoogleLocationUtil.getInstance().isLocalityFresh()){
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.tutorial_make_video_button);
            stateInfo.setVisibility(View.VISIBLE);
            stateInfo.setText(R.string.tutorial_location_state_success);
            stateLayout.setVisibility(View.GONE);
        } else{
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.tutorial_make_video_button);
            stateInfo.setVisibility(View.VISIBLE);
            stateInfo.setText(R.string.tutorial_location_state_fault);
            stateLayout.setVisibility(View.GONE);
        }
    }

    public void onClick(View view) {
        // Example: on the first error the flag is true and the count is 0, so settings open. On
        // return the count is 1, so the next click goes on even if the error comes back.
        if (needGrantAccessability && triedToTurnGPSOn != 1) {
            needGrantAccessability = false;
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, REQUEST_CODE_LOCATION);
        } else {
            goNext();
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Only the settings request counts as an attempt, but every result runs the check again.
        if (requestCode == REQUEST_CODE_LOCATION){
            TLog.d(this, "Result from TURN ON GPS Activity. Result code = " + resultCode);
            triedToTurnGPSOn++;
        }
        checkLocality();
	}
	
	private void goNext()
	{
		// Unregistering an object that is not registered makes the Guava bus throw
		// IllegalArgumentException. It is ignored here and in onDestroy, because both can run.
		try{TogetherApplication.getInstance().eventBus.unregister(this);}
		catch(IllegalArgumentException e){}
		Intent intent = new Intent(this, TutorialMusicActivity.class);
		startActivity(intent);
		this.finish();
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		ga.startActivity(this);
		ga.trackView("Appear to Tutorial Localition Permissions");
	}
	
	@Override
	protected void onStop() {
		ga.stopActivity(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		try{TogetherApplication.getInstance().eventBus.unregister(this);}
		catch(IllegalArgumentException e){}
		super.onDestroy();
	}
}
