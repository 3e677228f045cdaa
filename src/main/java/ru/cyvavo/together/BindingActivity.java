/*
 * Base activity that ties the upload service binding, analytics tracking, one cached dialog, event
 * bus registration and the toolbar to the activity lifecycle. The service is acquired from the
 * application in onCreate and onStart. onStop releases it and clears the reference, so getService
 * acquires it again when needed. onDestroy unsubscribes before clearing app, because unsubscribe
 * reads app.eventBus.
 */
package ru.cyvavo.together;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.manager.GAManager;
import ru.cyvavo.together.service.TogetherUploadService;
import ru.cyvavo.together.utils.DialogUtil;

public class BindingActivity extends ActionBarActivity {

	protected final static String CURRENT_FRAGMENT_TAG = "CURRENT_FRAGMENT_TAG";

	private TogetherUploadService mService;
	protected TogetherApplication app = TogetherApplication.getInstance();
	protected GAManager ga = app.ga;

	/**
	 * Returns the service when the application reports it bound, acquiring it on first use.
	 * Otherwise it logs an error, calls acquireBinding and returns null, so callers must handle
	 * null.
	 */
	public TogetherUploadService getService(){
		TogetherUploadService result;
		if (app.getBound()){
			if (mService == null)
				mService = app.acquireBinding();
			result = mService;
		} else{
			TLog.e(this, "Getting service failed!");
			result = null;
			app.acquireBinding();
		}

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mService = app.acquireBinding();
	}

	@Override
	protected void onStart(){
		super.onStart();

		ga.startActivity(this);

		if (mService == null)
			mService = app.acquireBinding();
	}

	@Override
	protected void onStop(){
		ga.stopActivity(this);

        // Clearing mService lets onStart or getService acquire a fresh reference.
        app.releaseBinding();
        mService = null;

		super.onStop();

	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		unsubscribe();
		ga = null;
        mService = null;
        app = null;
        toolbar = null;
		closeDialog();
	}

	protected MaterialDialog cachedDialog;
	/**
	 * Any open dialog is closed first, so at most one is cached. Nothing is shown while the
	 * activity is finishing or when createDialog returns null.
	 */
	public void openDialog(int idAlert){
		closeDialog();

		if (!isFinishing()) {
			cachedDialog = createDialog(idAlert);
			if (cachedDialog != null) {
				cachedDialog.show();


			}
		}
	}

	/**
	 * Only DialogUtil.DIALOG_WAIT yields a dialog, themed "DialogLightLoad" by getDialogTheme. Any
	 * other id gives null.
	 */
	protected MaterialDialog createDialog(int idAlert){
		MaterialDialog result = null;
		switch (idAlert){
		case DialogUtil.DIALOG_WAIT:
            result = DialogUtil.dialog(this, getDialogTheme(idAlert), idAlert);
			break;
		}

		return result;
	}

	protected String getDialogTheme(int idAlert){
		String result = null;
		switch (idAlert){
		case DialogUtil.DIALOG_WAIT:
			result = "DialogLightLoad";
			break;
		}

		return result;
	}
	protected 	void closeDialog(){
		if (cachedDialog != null) {
			cachedDialog.dismiss();
			cachedDialog = null;
		}
	}

	/**
	 * Any exception from register, or from unregister below, is ignored and not logged.
	 */
	protected void subscribe(){
		try{
		app.eventBus.register(this);
		}
		catch (Exception e){
			// ignored
		}
	}

	protected void unsubscribe(){
		try{
		app.eventBus.unregister(this);
		}
		catch (Exception e){
			// ignored
		}
	}

    protected Toolbar toolbar;

    public Toolbar getToolbar(){
        return toolbar;
    }
}
