/*
 * Manages sign-in for the app: it restores the provider from the saved auth state, runs Facebook,
 * Twitter and Google logins and logouts through their helper singletons, then exchanges the result
 * for a server session through DownloadDataManager-style authorize calls. Provider helpers report
 * back through the success, fault and cancel callbacks, which read each helper's last action to
 * decide whether to authorize with that provider, fall back to a guest session, or only update the
 * view. Server results come back through the AuthCallback methods, which store the session, move
 * guest-owned rows to the signed-in user and update the fragment on the UI thread. Lifecycle calls
 * from the host are forwarded to whichever provider is current, and event-bus registration follows
 * the start and stop calls.
 */
package ru.cyvavo.together.presenters;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.common.eventbus.Subscribe;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.download.commands.auth.AuthAndObtainFacebookUser;
import ru.cyvavo.together.download.commands.auth.AuthAndObtainGooglePlusUser;
import ru.cyvavo.together.download.commands.auth.AuthAndObtainGuestUser;
import ru.cyvavo.together.download.commands.auth.AuthAndObtainTwitterUser;
import ru.cyvavo.together.download.commands.auth.AuthBaseUser;
import ru.cyvavo.together.events.app.NetworkConnectionChangedEvent;
import ru.cyvavo.together.events.app.UseCellularSettingChangedEvent;
import ru.cyvavo.together.manager.DataDownloadManager;
import ru.cyvavo.together.manager.GAManager;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.settings.AppSettings;
import ru.cyvavo.together.utils.social.BaseSocialUtil;
import ru.cyvavo.together.utils.social.FacebookUtil;
import ru.cyvavo.together.utils.social.GoogleUtil;
import ru.cyvavo.together.utils.social.TwitterUtil;
import ru.cyvavo.together.views.fragments.AuthFragment;

// Auth types: 0 - current session, 1 - guest, 2 - Facebook, 3 - Google Plus, 4 - Twitter
public class AuthPresenter implements AuthBaseUser.AuthCallback, FacebookUtil.FacebookCallback,
		TwitterUtil.TwitterCallback, GoogleUtil.GooglePlusCallback {
	/**
	 * Created on the first getInstance call and then reused, so provider choice and the last auth
	 * task outlive any one fragment.
	 */
	private static AuthPresenter	ourInstance		= null;
	private Model					model			= Model.getInstance();
	private AuthFragment			fragment		= null;
	/**
	 * Provider that receives the forwarded lifecycle calls and activity results; it is set in
	 * onActivityCreated, loginUser and logOutUser, and while it is null the forwarding methods do
	 * nothing.
	 */
	private BaseSocialUtil			currUtil		= null;
	private FacebookUtil			facebook		= null;
	private GoogleUtil				google			= null;
	private TwitterUtil				twitter			= null;
	/**
	 * Holds the task from the latest authorize call. onAuthSuccess reads the session and user ids
	 * from it, and onAuthFail and completeAuthorization test its class to tell which provider
	 * finished. Each new request replaces it.
	 */
	private AuthBaseUser			executedAuthTask;
	private DataDownloadManager	downloadManager	= TogetherApplication.getInstance().downloadManager;


	private AuthPresenter() {

	}

	public static AuthPresenter getInstance() {
		if (ourInstance == null) {
			ourInstance = new AuthPresenter();
		}
		return ourInstance;
	}

	/**
	 * Must run before onActivityCreated, because it fetches the three provider singletons used
	 * there. When a different fragment arrives, the old one's onDestroy is called first. Passing
	 * null clears the reference without destroying anything.
	 */
	public void connectToView(AuthFragment fragment) {
		if (this.fragment != null && fragment != null && !fragment.equals(this.fragment)) {
			TLog.d(this, "Fragment changed. SO destroy previous and go for the new");
			this.fragment.onDestroy();
			this.fragment = null;
		}
		this.fragment = fragment;
		facebook = FacebookUtil.getInstance();
		twitter = TwitterUtil.getInstance();
		google = GoogleUtil.getInstance();
	}

	/**
	 * Picks the provider from the saved flags, checking Facebook, then Twitter, then Google, and
	 * otherwise treats the user as a guest. Each branch shows that auth type and asks the server
	 * to refresh the current session. A Twitter user who is not already logged in gets neither a
	 * current provider nor a session request.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		if (fragment != null) {
			facebook.onActivityCreate(fragment.getActivity(), savedInstanceState);
			twitter.onActivityCreate(fragment.getActivity(), savedInstanceState);
			google.onActivityCreate(fragment.getActivity(), savedInstanceState);
		}
		if (model.auth.isFacebookUser()) {
			TLog.d(this, "Is Facebook user: " + model.auth.isFacebookUser());
			currUtil = facebook;
			fragment.setAuthType(2);
			// search session on server
			updateCurrentSession();
		} else if (model.auth.isTwitterUser() ) {
			TLog.d(this, "Is Twitter user: " + model.auth.isTwitterUser());
			if (twitter.isAlreadyLoggedIn()) {
				currUtil = twitter;
				fragment.setAuthType(4);
				// search session on server
				updateCurrentSession();
			}
		} else if (model.auth.isGoogleUser()) {
			TLog.d(this, "Os Google user: " + model.auth.isGoogleUser());
			currUtil = google;
			fragment.setAuthType(3);
			// search session on server
			updateCurrentSession();
		} else {
			TLog.d(this, "On guest");
			fragment.setAuthType(1);
			// search session on server
			updateCurrentSession();
		}
	}

	public void onNewIntent(Intent intent) {
		// handle redirect URL
		if (twitter.getLastAction(false) == 1) {
			if (intent != null) {
				if (fragment != null && !fragment.isDetached()) {
					fragment.openDialog(1);
				}
				twitter.continueLogin(intent);
			}
		}
	}

	public void onActivityStarted() {
		// Registering on start and unregistering on stop means network events reach the fragment
		// only while the activity is started.
		subscribe();
		if (currUtil != null)
			currUtil.onActivityStart();
	}

	public void onActivityResumed() {
		if (currUtil != null)
			currUtil.onActivityResume();
	}

	public void onActivityPaused() {
		if (currUtil != null)
			currUtil.onActivityPause();
	}

	public void onActivityStopped() {
		unsubscribe();
		if (currUtil != null)
			currUtil.onActivityStop();

	}

	public void onActivityDestroyed() {
		if (currUtil != null)
			currUtil.onActivityDestroy();
		// Dropping the fragment makes every later callback skip its UI work, since each one checks
		// the fragment for null first.
		fragment = null;
		facebook.onActivityDestroy();
		google.onActivityDestroy();
		twitter.onActivityDestroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (currUtil != null)
			currUtil.onActivityResult(requestCode, resultCode, data);
	}

	public void loginUser(int authType) {
		// Does nothing unless the fragment is attached and its activity is alive. Types 2, 3 and 4
		// start that provider's login, and the outcome comes back through the matching success,
		// fault or cancel callback.
		if (fragment != null && !fragment.isDetached() && fragment.getActivity() != null
				&& !fragment.getActivity().isFinishing()) {
			fragment.openDialog(1);
			switch (authType) {
			case 2:
				currUtil = facebook;
				facebook.loginUser(fragment.getActivity(), this);
				break;
			case 4:
				currUtil = twitter;
				twitter.loginUser(fragment.getActivity(), this);
				break;
			case 3:
				currUtil = google;
				google.loginUser(fragment.getActivity(), this);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Unlike login, no dialog is opened here. Facebook and Google need a live activity, while
	 * Twitter does not. A successful logout reports action 2, which leads to a guest
	 * authorization.
	 */
	public void logOutUser(int authType) {
		// here we decide with what we will call checker method for social
		// networks
		switch (authType) {
		case 2:
			currUtil = facebook;
			if (fragment != null && fragment.getActivity() != null)
				facebook.logoutUser(fragment.getActivity(), this);
			break;
		case 4:
			currUtil = twitter;
			twitter.logoutUser(this);
			break;
		case 3:
			currUtil = google;
			if (fragment != null && fragment.getActivity() != null)
				google.logOutUser(fragment.getActivity(), this);
			break;
		default:
			break;
		}
	}

	// begin social parsers logic

	@Override
	// Facebook callback
	public void onFacebookSuccess() {
		TLog.i(this, "onFacebookSuccess");
		// Every provider outcome closes the dialog first. Action 1 authorizes with the cached
		// token. Action 2 falls back to a guest session. Any other value only switches the view to
		// Facebook, with no server call.
		safeCloseDialog();
		int lastAction = facebook.getLastAction(true);
		if (lastAction == 1) {
			TLog.i(this, "lastAction = Login");
			authFacebookUserRemotely();
		} else if (lastAction != 2) {
			TLog.i(this, "lastAction = search session");
			// The fragment is copied into a final local so the Runnable uses the same instance
			// that was checked, even if the field is cleared before the Runnable runs.
			final AuthFragment currentFragment = fragment;
			if (fragment != null && !fragment.isDetached() && fragment.getActivity() != null
					&& !fragment.getActivity().isFinishing()) {
				fragment.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						currentFragment.setAuthType(2);
					}
				});
			}
		}
		// This is a separate if, because the else-if above leaves action 2 unhandled.
		if (lastAction == 2) {
			TLog.i(this, "lastAction = logout");
			authGuestUserRemotely();
		}
	}

	@Override
	public void onFacebookCanceled() {
		TLog.d(this, "onFacebookCanceled");
		safeCloseDialog();
	}

	@Override
	public void onFacebookFault() {
		TLog.e(this, "onFacebookFault");
		safeCloseDialog();
	}

	@Override
	// Twitter callback
	public void onTwitterSuccess() {
		TLog.d(this, "onTwitterSuccess");
		safeCloseDialog();
		// Action 55 is the step that follows the redirect and leads to server authorization.
		// Action 2 marks the Twitter button as logged out and falls back to a guest. Any other
		// value, including the first login step, does nothing here.
		int lastAction = twitter.getLastAction(true);
		if (lastAction == 55) {
			TLog.i(this, "lastAction = ContinueLogin");
			authTwitterUserRemotely();
		}
		if (lastAction == 2) {
			TLog.i(this, "lastAction = logout");
			final AuthFragment currentFragment = fragment;
			if (fragment != null && !fragment.isDetached() && fragment.getActivity() != null
					&& !fragment.getActivity().isFinishing()) {
				fragment.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						currentFragment.makeTwitterButtonLoggedOut();
					}
				});
			}

			authGuestUserRemotely();
		}
	}

	@Override
	public void onTwitterFault() {
		TLog.e(this, "onTwitterFault");
		safeCloseDialog();
	}

	@Override
	public void onTwitterCanceled() {
		TLog.d(this, "onTwitterCanceled");
		safeCloseDialog();
	}

	@Override
	// Google Plus callback
	public void onGooglePlusSuccess() {
		TLog.d(this, "onGooglePlusSuccess");
		safeCloseDialog();
		// Action 1 authorizes with the Google token and the user's name. Action 2 resets the
		// Google button and falls back to a guest.
		int lastAction = google.getLastAction(true);
		if (lastAction == 1) {
			authGooglePlusUserRemotely();
		} else if (lastAction == 2) {
			final AuthFragment currentFragment = fragment;
			if (fragment != null && !fragment.isDetached() && fragment.getActivity() != null
					&& !fragment.getActivity().isFinishing()) {
				fragment.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						currentFragment.makeGoogleButtonLoggedOut();
					}
				});
			}

			authGuestUserRemotely();
		}
	}

	@Override
	public void onGooglePlusFault() {
		TLog.e(this, "onGooglePlusFault");
		safeCloseDialog();
	}

	@Override
	public void onGooglePlusCanceled() {
		TLog.d(this, "onGooglePlusCanceled");
		safeCloseDialog();
	}

	// end social parsers logic

	private void authFacebookUserRemotely() {
		TLog.i(this, "authFacebookUser");
		// Reopens the progress dialog that the provider callback has just closed, so it stays
		// visible during the server request.
		safeOpenDialog(1);
		executedAuthTask = downloadManager.authorize(2, this, facebook.cachedToken, model.auth.getSessionId());
	}

	protected void authTwitterUserRemotely() {
		TLog.i(this, "authTwitterUser");
		safeOpenDialog(1);
		executedAuthTask = downloadManager.authorize(4, this, model.auth.getTwitterToken(), model.auth.getSessionId(),
				model.auth.getTwitterSecret(), twitter.userName);
	}

	protected void authGooglePlusUserRemotely() {
		TLog.i(this, "authGooglePlusUser");
		safeOpenDialog(1);
		executedAuthTask = downloadManager.authorize(3, this, google.getToken(), model.auth.getSessionId(),
				google.getFirstName(), google.getLastName());
	}

	protected void authGuestUserRemotely() {
		TLog.i(this, "authGuestUser");
		safeOpenDialog(1);
		// A guest is identified only by the uid from AppSettings, with no session id.
		executedAuthTask = downloadManager.authorize(1, this, AppSettings.getInstance().uid);
	}

	@Override
	public void onAuthSuccess() {
		// Replaces the stored session and user ids with the ones returned by the task, then
		// reauthorizes the model. The UI is not touched here; the dialog is closed by
		// completeAuthorization, onAuthFail or onAuthCancel.
		model.auth.setSessionId(executedAuthTask.getSessionId());
		model.auth.setUserRemoteId(executedAuthTask.getUserId());
		TLog.d(this, "New session obtained: " + model.auth.getSessionId());
		TLog.d(this, "User id now: " + model.auth.getUserRemoteId());
		// need to update models now
		model.reauthorize();
	}

	@Override
	public void onAuthFail() {
		TLog.e(this, "Auth Failed");
		// Closes the dialog and shows the failure toast only while the fragment is usable. The
		// analytics below are sent either way.
		final AuthFragment currentFragment = fragment;
		if (fragment != null && !fragment.isDetached() && fragment.getActivity() != null
				&& !fragment.getActivity().isFinishing()) {
			fragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					currentFragment.closeDialog();
					Toast.makeText(TogetherApplication.getInstance(),
							TogetherApplication.getInstance().getResources().getString(R.string.message_auth_failed), Toast.LENGTH_LONG)
							.show();
				}
			});
		}
		
			// The failure is labelled by provider according to the class of the task that ran
			// last.
			if (executedAuthTask instanceof AuthAndObtainFacebookUser) getGa().user_crossAuthComplete("facebook", false);
			if (executedAuthTask instanceof AuthAndObtainGooglePlusUser) getGa().user_crossAuthComplete("google", false);
			if (executedAuthTask instanceof AuthAndObtainTwitterUser) getGa().user_crossAuthComplete("twitter", false);
			if (executedAuthTask instanceof AuthAndObtainGuestUser) getGa().user_crossAuthComplete("anonymous", false);
		
	}
	private final GAManager getGa() {
		return TogetherApplication.getInstance().ga;
	}

	@Override
	public void onAuthCancel() {
		// Shows the same message as a failure, but sends no analytics event.
		TLog.e(this, "Auth Canceled");
		final AuthFragment currentFragment = fragment;
		if (fragment != null && !fragment.isDetached() && fragment.getActivity() != null
				&& !fragment.getActivity().isFinishing()) {
			fragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					currentFragment.closeDialog();
					Toast.makeText(TogetherApplication.getInstance(),
							TogetherApplication.getInstance().getResources().getString(R.string.message_auth_failed), Toast.LENGTH_LONG)
							.show();
				}
			});
		}
	}

	@Override
	public void onParseUserSuccess() {
		// Parsing the user finishes authorization the same way whether it succeeds or fails.
		completeAuthorization();
	}

	@Override
	public void onParseUserFault() {
		completeAuthorization();
	}

	/**
	 * For each provider task class, it updates the view, stores the auth type, moves guest-owned
	 * rows to the new user and reports success. A guest task skips the move, because the guest
	 * already owns its rows.
	 */
	private void completeAuthorization() {
		int authType;
		if (executedAuthTask instanceof AuthAndObtainFacebookUser) {
			authType = 2;
			completeAuthUI(authType);
			model.auth.setAuthType(authType);
			switchOwnerForItems();
			getGa().user_crossAuthComplete("facebook", true);
		}
		if (executedAuthTask instanceof AuthAndObtainTwitterUser) {
			authType = 4;
			completeAuthUI(authType);
			model.auth.setAuthType(authType);
			switchOwnerForItems();
			getGa().user_crossAuthComplete("twitter", true);
		}
		if (executedAuthTask instanceof AuthAndObtainGooglePlusUser) {
			authType = 3;
			completeAuthUI(authType);
			model.auth.setAuthType(authType);
			switchOwnerForItems();
			getGa().user_crossAuthComplete("google", true);
		}
		if (executedAuthTask instanceof AuthAndObtainGuestUser) {
			authType = 1;
			completeAuthUI(authType);
			model.auth.setAuthType(authType);
			getGa().user_crossAuthComplete("anonymous", true);
		}

	}

	private void completeAuthUI(int authType) {
		safeCloseDialog();
		// The fragment is captured once so the check and the Runnable refer to the same instance.
		final AuthFragment currentFragment = fragment;
		if (fragment != null && !fragment.isDetached() && fragment.getActivity() != null
				&& !fragment.getActivity().isFinishing()) {
			final int viewType = authType;
			fragment.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					currentFragment.setAuthType(viewType);
				}
			});
		}
	}

	private void updateCurrentSession() {
		TLog.i(this, "update current session");
		// Auth type 0 sends only the current session id and opens no dialog, so this refresh runs
		// silently.
		executedAuthTask = downloadManager.authorize(0, this, model.auth.getSessionId());
	}

	protected void switchOwnerForItems() {
		// Runs only if the task asks for relocation and both ids are set, that is, not -1. For
		// example, with guest id 7 and local id 12, every record, album and photo row whose userID
		// is 7 is changed to 12, and each count is logged.
		if (executedAuthTask != null && executedAuthTask.getNeedRelocateGuestItems() && executedAuthTask.getGuestUserId() != -1
				&& model.auth.getUserLocalId() != -1) {
			ContentValues updateCV = new ContentValues();
			updateCV.put("userID", model.auth.getUserLocalId());
			int updated = TogetherApplication
					.getInstance()
					.getContentResolver()
					.update(Contract.RECORD_CONTENT_URI, updateCV, "userID=?", new String[] { String.valueOf(executedAuthTask.getGuestUserId()) });
			TLog.d(this, "Has relocated ", updated, " records");

			ContentValues updateCV1 = new ContentValues();
			updateCV1.put("userID", model.auth.getUserLocalId());
			updated = TogetherApplication
					.getInstance()
					.getContentResolver()
					.update(Contract.ALBUM_CONTENT_URI, updateCV1, "userID=?", new String[] { String.valueOf(executedAuthTask.getGuestUserId()) });
			TLog.d(this, "Has relocated ", updated, " albums");

			ContentValues updateCV2 = new ContentValues();
			updateCV2.put("userID", model.auth.getUserLocalId());
			updated = TogetherApplication
					.getInstance()
					.getContentResolver()
					.update(Contract.PHOTO_CONTENT_URI, updateCV2, "userID=?", new String[] { String.valueOf(executedAuthTask.getGuestUserId()) });
			TLog.d(this, "Has relocated ", updated, " photos");
		}
	}

	private void safeCloseDialog() {
		final AuthFragment currentFragment = fragment;
		// Closing is skipped when the fragment is detached or its activity is finishing.
		// runOnUiThread lets callbacks from any thread close the dialog.
		if (currentFragment != null && !currentFragment.isDetached() && currentFragment.getActivity() != null
				&& !currentFragment.getActivity().isFinishing()) {
			currentFragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					currentFragment.closeDialog();
				}
			});
		}
	}

	private void safeOpenDialog(int dialogType) {
		final AuthFragment currentFragment = fragment;
		if (fragment != null && !fragment.isDetached() && fragment.getActivity() != null
				&& !fragment.getActivity().isFinishing()) {
			final int saveInt = dialogType;
			fragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					currentFragment.openDialog(saveInt);
				}
			});
		}
	}

	@Subscribe
	public void onCellularChange(UseCellularSettingChangedEvent event) {
		// A change to the cellular-data setting or to connectivity both make the fragment
		// re-evaluate the network through manageNetwork on the UI thread.
		final AuthFragment currentFragment = fragment;
		if (event != null && fragment != null && !fragment.isDetached() && fragment.getActivity() != null
				&& !fragment.getActivity().isFinishing()) {
			fragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					currentFragment.manageNetwork();
				}
			});
		}
	}

	@Subscribe
	public void onNetworkChange(NetworkConnectionChangedEvent event) {
		final AuthFragment currentFragment = fragment;
		if (event != null && fragment != null && !fragment.isDetached() && fragment.getActivity() != null
				&& !fragment.getActivity().isFinishing()) {
			fragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					currentFragment.manageNetwork();
				}
			});
		}
	}

	protected void subscribe() {
		// Exceptions are swallowed, so unbalanced start and stop calls cannot crash the lifecycle.
		try {
			TogetherApplication.getInstance().eventBus.register(this);
		} catch (Exception ignor) {
		}
	}

	protected void unsubscribe() {
		try {
			TogetherApplication.getInstance().eventBus.unregister(this);
		} catch (Exception ignor) {
		}
	}
}
