/*
 * Entry screen of the tutorial. It either shows the start button or skips straight to
 * MainListCompatActivity, depending on whether the tutorial has been shown once before. Each
 * resume registers crash reporting in non-debuggable builds and then runs init. init subscribes to
 * the application event bus and decides at once when the app is inited; otherwise it hides the
 * button and leaves the decision to the AppInitedEvent handler. The button leads to
 * TutorialLocationActivity, and both ways out unregister from the bus before starting the next
 * activity.
 */
package ru.cyvavo.together;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.events.app.AppInitedEvent;
import ru.cyvavo.together.manager.GAManager;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.settings.AppSettings;

public class TutorialStartActivity extends ActionBarActivity {

	private TogetherApplication app = TogetherApplication.getInstance();
	private GAManager ga = this.app.ga;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_start);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so crash registration and the app-ready check repeat each time the
		// screen comes back.
		checkForCrashes();
		init();
	}

    private void checkForCrashes() {
    	ApplicationInfo appInfo = getApplicationInfo();
    	int flags = appInfo.flags;
    	// Debuggable builds skip crash reporting and only log a line.
    	if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
    		TLog.d(this, "debug mode");
    	} else{
    	CrashManager.register(this, Model.getInstance().config.hockeyAppApiKey, new CrashManagerListener() {
    		@Override
    		public boolean ignoreDefaultHandler(){
                TLog.d(this, "Ignore default crash behavior");
    			// Returning true asks the crash manager to skip the default crash handler.
    			return true;
    		}
    		@Override
            public String getDescription() {
    		    String description="";
                try {
                    // Uses the current logcat buffer as the report description, keeping the
                    // TOGETHER tag at debug level and silencing every other tag. An IOException
                    // leaves the description empty.
                    Process process = Runtime.getRuntime().exec("logcat -d TOGETHER:D *:S");
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));
                    StringBuilder log = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        log.append(line);
                        log.append(System.getProperty("line.separator"));
                    }
                    bufferedReader.close();
                    description = log.toString();
                } catch (IOException e) {
                    // ignore
                }
                return description;
            }
    		

    		@Override
    		public boolean shouldAutoUploadCrashes() {
                // Reports are uploaded automatically only when the network is connected and is
                // Wi-Fi.
                return TutorialStartActivity.this.app.getIsNetworkConnected() && TutorialStartActivity.this.app.getIsNetworkWifi();
            }

            @Override
    		public void onCrashesSent() {
                // The crash manager callbacks can run off the UI thread, so the toast is posted to
                // it; the same holds for the failure toast below.
                TutorialStartActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TutorialStartActivity.this, R.string.message_crash_report_send, Toast.LENGTH_LONG).show();
                    }
                });
            }
            
    		@Override
    		public void onCrashesNotSent() {
                TutorialStartActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TutorialStartActivity.this, R.string.message_crash_report_send_failure, Toast.LENGTH_LONG).show();
                    }
                });
            }
    	});
    }}

	private void init() {
		TLog.d(this, "INIT of Tutorial start activity");
		// Subscribes before checking the inited flag, so an AppInitedEvent that fires between the
		// two steps is still received.
		this.subscribe();
		if (this.app.getIsInited())
		{
			if (checkTutorialOnceShown())
			{
				this.goToMainList();
			}
			else
			{
				findViewById(R.id.tutorial_start_btn).setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Button stays hidden until onAppInited decides whether the tutorial continues.
			TLog.d(this, "Wait for appInitedEvent");
			findViewById(R.id.tutorial_start_btn).setVisibility(View.GONE);
		}
	}

	@Subscribe
	public void onAppInited ( AppInitedEvent e) {
		TLog.d(this, "AppInitedEvent came");
		if (checkTutorialOnceShown()) //пришел event, проверяем, если туториал первый раз показывают - то остаемся, если просматривали - то переходим сразу в список
		{
			TLog.d(this, "Skip tutorial");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TutorialStartActivity.this.goToMainList();
				}
			});
		}
		else
		{
			TLog.d(this, "Continue tutorial");
			// Only this branch unregisters here; the skip branch unregisters inside goToMainList
			// on the UI thread.
			this.unsubscribe();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.tutorial_start_btn).setVisibility(View.VISIBLE);
				}
			});
		}
	}

    private boolean checkTutorialOnceShown() {
        AppSettings settingsWorker = AppSettings.getInstance();
        Boolean onceShown = settingsWorker .tutorialOnceShown();
        return onceShown;
    }

    public void onClick(View view) {
		// Unregisters before leaving, so a late AppInitedEvent cannot also send this finishing
		// screen to the main list.
		unsubscribe();
		Intent intent = new Intent(this, TutorialLocationActivity.class);
		startActivity(intent);
		finish();
	}
	
    private void goToMainList()
    {
		unsubscribe();
        Intent intent = new Intent(this, MainListCompatActivity.class);
        startActivity(intent);
        finish();
    }
    
    private void unsubscribe()
	{
		try
		{
			this.app.eventBus.unregister(this);
		}
		catch (Exception e)
		{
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
	protected void onStart() {
		super.onStart();
		this.ga.startActivity(this);
		this.ga.trackView("Appear to Tutorial Start");
	}
	
	@Override
	protected void onStop() {
		this.ga.stopActivity(this);
		super.onStop();
	}

}
