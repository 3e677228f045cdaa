/*
 * Publishes a video item to YouTube by asking the app's server to queue it, and gets Google
 * authorization only when the server reports that no tokens are active. publishVideoContent caches
 * the activity, callback, id and type, then sends the add-to-queue command. A 611 reply triggers
 * retryLastAction, whose getOneTimeToken walks through Google sign-in via GoogleUtil, then
 * GoogleAuthUtil.getToken for a one-time code, then sending that code to the server, after which
 * the add is retried. The cached fields hold the shared state across these asynchronous steps.
 * Success and fault post SharingResultEvents, and every outcome reaches the callback on the
 * activity's UI thread.
 */
package ru.cyvavo.together.utils.social;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.PublishData;
import ru.cyvavo.together.commands.publish.AddToYouTubeQueue;
import ru.cyvavo.together.commands.publish.SendYouTubeOneTimeCode;
import ru.cyvavo.together.enums.SharingContentTypes;
import ru.cyvavo.together.enums.SharingResults;
import ru.cyvavo.together.enums.SharingTypes;
import ru.cyvavo.together.events.sharing.SharingResultEvent;

public class YouTubeUtil extends BaseSocialUtil {
	
	protected static final String BACKEND_CLIENT_ID = "YOUR_BACKEND_CLIENT_ID";

	/**
	 * Space-separated API scopes appended to the server-code scope string that getUserToken
	 * builds.
	 */
	protected static final String BACKEND_SKOPES = "https://www.googleapis.com/auth/plus.login https://gdata.youtube.com";
	
	/**
	 * Created when the class loads; getInstance always returns this object.
	 */
	protected static final YouTubeUtil currInstance = new YouTubeUtil();
	
	/**
	 * Request code for the recovery intent from UserRecoverableAuthException; onActivityResult
	 * turns its result into a retry or a cancel.
	 */
	public static final int REQUEST_GET_PERMISSIONS = 32;
	
	private YouTubeCallback cachedCallback;

	private Activity cachedActivity;
	
	/**
	 * Google account name from GoogleUtil after sign-in; while it is null, getOneTimeToken must
	 * log in first.
	 */
	protected String cachedAccName;
	
	/**
	 * One-time code from GoogleAuthUtil; sendOneTimeToken consumes it and resets it to null.
	 */
	private String cachedCode;
	
	private String cachedId;
	
	private SharingContentTypes sharingType;
	
	public interface YouTubeCallback {
		public void onYouTubeSuccess();
		public void onYouTubeFault(int r_errorCode);
		public void onYouTubeCanceled();
	}
	
	public static YouTubeUtil getInstance() {
		return currInstance;
	}
	
	public void publishVideoContent(Activity a_activity, YouTubeCallback a_callback, String a_id, SharingContentTypes a_type) {
		log("publishRecord");
		cachedActivity = a_activity;
		cachedCallback = a_callback;
		// retryLastAction acts only on action 3, so every later auth step resumes the
		// one-time-code flow.
		cachedAction = 3;
		cachedId = a_id;
		sharingType = a_type;
		// The first attempt goes straight to the server; authorization is requested only if the
		// server replies 611.
		doPublishAction();
	}
	
	protected void retryLastAction() {
		log("Retry last action. Action id: " + cachedAction);
		// Any other cachedAction value is ignored, so a retry after a different action does
		// nothing.
		switch (cachedAction) {
			case 3:
				getOneTimeToken();
				break;
			default:
				break;
		}
	}
	
	protected void doLoginAction() {
		// Returns silently when the activity is gone, and no callback fires.
		if (cachedActivity == null || cachedActivity.isFinishing())
			return;
		
		cachedActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GoogleUtil.getInstance().loginUser(cachedActivity, googleUtilCallback);
			}
		});
	}

	protected void doLogoutAction() {
		if (cachedActivity == null || cachedActivity.isFinishing())
			return;
		
		GoogleUtil.getInstance().logOutUser(cachedActivity, googleUtilCallback);
	}

	protected void doPublishAction() {
		addContentToQueue();
	}
	
	/**
	 * Each call performs one step, and the next step calls retryLastAction: no account leads to
	 * login, then onGooglePlusSuccess stores the account, then getUserToken caches a code, then
	 * sendOneTimeToken, then oneTimeCodeCallback.onReady, then addContentToQueue.
	 */
	protected void getOneTimeToken() {
		log("Getting one-time-token");
		if (cachedCode == null) {
			if (cachedAccName == null) {
				doLoginAction();
			} else {
				getUserToken();
			}
		} else {
			sendOneTimeToken();
		}
	}

	
	/***********************
	 * Обработчики этапов
	 */
	
	private GoogleUtil.GooglePlusCallback googleUtilCallback = new GoogleUtil.GooglePlusCallback() {

		@Override
		public void onGooglePlusSuccess() {
			TLog.d(this, "on GooglePlus action", GoogleUtil.getInstance().getLastAction(), "success");
			// Storing the account lets the next retry move on to requesting a code.
			cachedAccName = GoogleUtil.getInstance().getEmail();
			retryLastAction();
		}

		@Override
		public void onGooglePlusFault() {
			TLog.d(this, "on GooglePlus action", GoogleUtil.getInstance().getLastAction(), "fault");
			callFault(0);
		}

		@Override
		public void onGooglePlusCanceled() {
			TLog.d(this, "on GooglePlus action", GoogleUtil.getInstance().getLastAction(), "canceled");
			callCanceled();
		}
		
	};
	
	/**
	 * Рабочие команды для сервера
	 */
	
	private UploadCommandStatusCallback addToQueueCallback = new UploadCommandStatusCallback() {

		@Override
		public void onReady(IUploadCommand a_command) {
			log("Youtube success. Record added in YouTube queue");
			callSuccess();
		}

		@Override
		public void onFault(IUploadCommand a_command) {
			log("Fault adding record to YouTube queue");
			// The cast relies on this callback being given only to the add-to-queue command.
			int rc = ((AddToYouTubeQueue)a_command).getErrorCode();
			switch (rc) {
				case 610:
					TLog.e(this, "Current video record is already in queue");
					// Already being queued counts as success.
					callSuccess();
				break;
				case 611:
					TLog.e(this, "No active tokens for user");
					// After the new code is sent, oneTimeCodeCallback adds the record again.
					retryLastAction(); // Пытаемся получить токены снова сначала
				break;
				case 616:
					TLog.e(this, "No videos inside the album");
					callFault(rc);
				break;
				default:
					callFault(rc);
				}
		}

		@Override
		public void onProgress(IUploadCommand a_command) {
			// Do nothing
		}

		@Override
		public void onCancel(IUploadCommand a_command) {
			// Do nothing
		}
		
	};
	
	private UploadCommandStatusCallback oneTimeCodeCallback = new UploadCommandStatusCallback() {

		@Override
		public void onReady(IUploadCommand a_command) {
			log("Retry to add record in YouTube queue");
			addContentToQueue();
		}

		@Override
		public void onFault(IUploadCommand a_command) {
			int rc = ((SendYouTubeOneTimeCode)a_command).getErrorCode();
			callFault(rc);
		}

		@Override
		public void onProgress(IUploadCommand a_command) {
			// Do nothing
		}

		@Override
		public void onCancel(IUploadCommand a_command) {
			// Do nothing
		}
	};
	
	/**
	 * Методы выполнения сетевых запросов
	 */
	private void addContentToQueue() {
		log("Trying to add record to queue");
		IUploadCommand cmd = CommandsFactory.getInstance().getCommand(8, 3, new PublishData(cachedId, sharingType), addToQueueCallback);
		executor.execute(cmd);
	}
	
	private void sendOneTimeToken() {
		if (cachedCode == null) {
			return;
		}
		
		log("Sending One-time-code to server");
		IUploadCommand cmd = CommandsFactory.getInstance().getCommand(8, 2, new PublishData(null, cachedCode), oneTimeCodeCallback);
		// Cleared before execution, so a later retry asks Google for a new code instead of
		// resending this one.
		cachedCode = null;
		executor.execute(cmd);
	}
	
	/**
	 * Методы запросов к сервису авторизации Google
	 */
	
	protected void getUserToken() {
		Runnable tokenExecutor = new Runnable() {
			@Override
			public void run() {
				try {
					String skopes = "oauth2:server:client_id:" + BACKEND_CLIENT_ID + ":api_scope:" + BACKEND_SKOPES;
					log("Requires code for " + cachedAccName);
					log("With skope: " + skopes);
					// GoogleAuthUtil.getToken blocks, so it runs on the executor.
					cachedCode = GoogleAuthUtil.getToken(cachedActivity, cachedAccName, skopes);
					log("Token arrived");
					retryLastAction();
				}
				catch (UserRecoverableAuthException e) {
					log("UserRecoverableAuthException: " + e.getMessage());
					log("Try to recover");
					// The user grants access through the returned intent; onActivityResult with
					// REQUEST_GET_PERMISSIONS then resumes the flow.
					cachedActivity.startActivityForResult(e.getIntent(), REQUEST_GET_PERMISSIONS);
				} catch (GoogleAuthException e) {
					log("GoogleAuthException: " + TLog.getStackTraceString(e));
					callFault(0);
				} catch (Exception e) {
					log("Exception: " + TLog.getStackTraceString(e));
					callFault(0);
				}
			}
		};
		executor.execute(tokenExecutor);
	}

	@Override
	public void onActivityResult(int a_requestCode, int a_resultCode, Intent a_data) {
		log("OnActivityResult: " + a_requestCode + ", " + a_resultCode);
		switch (a_requestCode) {
			case REQUEST_GET_PERMISSIONS:
				if (a_resultCode == Activity.RESULT_OK) {
					retryLastAction();
				} else {
					log("Get Acc permissions failed");
					callCanceled();
				}
				break;
			default:
				// Any other request code is forwarded so GoogleUtil can finish its own sign-in.
				GoogleUtil.getInstance().onActivityResult(a_requestCode, a_resultCode, a_data);
			break;
		}
	}
	
	/**
	 * Nothing is delivered when no activity is cached; the callback is cleared after use, so one
	 * publish reports a single outcome.
	 */
	protected void callSuccess() {
		log("Success");
		if (cachedActivity != null) {
			Runnable callExecutor = new Runnable() {
				
				@Override
				public void run() {
					eventBus.post(new SharingResultEvent(SharingTypes.YOUTUBE, SharingResults.SUCCESS, cachedId));
					if (cachedCallback != null) {
						cachedCallback.onYouTubeSuccess();
						cachedCallback = null;
					}
				}
			};
			cachedActivity.runOnUiThread(callExecutor);
		}
	}
	
	protected void callFault(final int rc) {
		log("Fault");
		if (cachedActivity != null) {
			Runnable callExecutor = new Runnable() {
				
				@Override
				public void run() {
					// The event does not carry rc; only the callback receives the error code.
					eventBus.post(new SharingResultEvent(SharingTypes.YOUTUBE, SharingResults.FAULT, cachedId));
					if (cachedCallback != null) {
						cachedCallback.onYouTubeFault(rc);
						cachedCallback = null;
					}
				}
			};
			cachedActivity.runOnUiThread(callExecutor);
		}
	}

	
	/**
	 * Unlike success and fault, cancel posts no event and depends on the callback rather than the
	 * activity.
	 */
	protected void callCanceled() {
		if (cachedCallback != null) {
			Runnable callExecutor = new Runnable() {
				
				@Override
				public void run() {
					cachedCallback.onYouTubeCanceled();
					cachedCallback = null;
				}
			};
			cachedActivity.runOnUiThread(callExecutor);
		}
	}
	
	/**
	 * Replaces the receiver of the pending outcome without restarting the flow.
	 */
	public void updateCallback(YouTubeCallback a_callback) {
		cachedCallback = a_callback;
	}
	
	protected void log(String a_message) {
		TLog.d(this, a_message);
	}
	
	/**
	 * true logs at error level; false falls back to the debug log.
	 */
	protected void log(String a_message, Boolean a_isError) {
		if (a_isError) {
			TLog.e(this, a_message);
		} else {
			log(a_message);
		}
	}
	
}
