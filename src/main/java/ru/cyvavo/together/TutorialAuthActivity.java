/*
 * Shows the tutorial's sign-in screen and moves on to MainListCompatActivity once the user acts
 * and the application is ready. On create it registers with the application event bus, points the
 * shared auth model at the tutorial Twitter callback URL and marks the tutorial as shown. A click
 * either leaves at once, when the app is already inited, or sets a flag so that the later
 * AppInitedEvent handler leaves instead. A LoggedInEvent of any auth type except 5 and 1 also
 * leaves. Intents and activity results are passed on to the embedded auth fragment, and the bus
 * registration is dropped before leaving or on destroy.
 */
package ru.cyvavo.together;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.google.common.eventbus.Subscribe;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.events.LoggedInEvent;
import ru.cyvavo.together.events.app.AppInitedEvent;
import ru.cyvavo.together.manager.GAManager;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.views.fragments.AuthFragment;

public class TutorialAuthActivity extends ActionBarActivity {

	private AuthFragment authBlock;
	/**
	 * Set by a click made before the app is inited, and read by the AppInitedEvent handler. It is
	 * never reset, so every later click does nothing.
	 */
	private boolean waitingAppInited = false;
	private TogetherApplication app = TogetherApplication.getInstance();
	private GAManager ga = this.app.ga;
	private Model model = Model.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_auth);
		init();
	}

	private void init(){
		subscribe();
		// From here on, the shared auth model uses the tutorial's Twitter callback URL in place of
		// whatever value it held before.
		this.model.auth.currentTwitterCallback = this.model.config.togetherTwitterCallbackUrlTutorial;
		FragmentManager fm = getSupportFragmentManager();
		// The fragment comes from the layout inflated in onCreate, so setContentView must run
		// before init or this lookup returns null and the next line throws.
		this.authBlock = (AuthFragment) fm.findFragmentById(R.id.auth_block);
		this.authBlock.setHideInfo(true);
        this.model.config.setTutorialShown(true, true);
		this.model.auth.setJustWentThroughTutorial(true);

    }
	
	public void onClick(View v) {
		if (!this.waitingAppInited)
		{
			if (this.app.getIsInited())
			{
				TLog.d(this, "App allready inited. Start MainListActivity");
				goToMainActivity();
			}
			else
			{
				TLog.i(this, "App dosn't inited yet. Wait for event");
				this.waitingAppInited = true;
			}
		}
	}
	
	@Subscribe
	public void onEvent(final AppInitedEvent e) {
		// Bus events can be delivered off the UI thread, so the flag check and the switch of
		// activity are posted to the UI thread.
		TutorialAuthActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					TLog.d(this, "App inited event");
					if (waitingAppInited) goToMainActivity();
				}
				catch (Exception ex) {
					TLog.e(this, "Exeption: " + ex.getMessage());
				}
			}
		});
	}

	@Subscribe
	public void onUserLoggedIn(LoggedInEvent event) {
		// Auth types 5 and 1 stay on this screen. Every other type leaves for the main list at
		// once, whether or not the screen was clicked.
		if (event.getAuthType() != 5 && event.getAuthType() != 1)
		{
			goToMainActivity();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (this.authBlock != null)
			this.authBlock.onNewIntent(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (this.authBlock != null)
			this.authBlock.onActivityResult(requestCode, resultCode, data);
	}
	
    private void goToMainActivity() {
		// Unregisters first so that a later event cannot start the main activity a second time.
		unsubscribe();
        Intent intent = new Intent(this, MainListCompatActivity.class);
        startActivity(intent);
        finish();
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		this.ga.startActivity(this);
		this.ga.trackView("Appear to Tutorial Login");
	}
	
	@Override
	protected void onStop() {
		this.ga.stopActivity(this);
		super.onStop();
	}

    private void unsubscribe() {
		try {
			this.app.eventBus.unregister(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    private void subscribe()
	{
		try
		{
			this.app.eventBus.register(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
    @Override
	protected void onDestroy() {
		// Can run after goToMainActivity has already unregistered; any exception from that is
		// caught and printed.
		unsubscribe();
		super.onDestroy();
		this.authBlock = null;
	}
}
