/*
 * Signs a user in to Twitter and posts statuses through twitter4j. Login outcomes go to a
 * TwitterCallback, and tweet outcomes go out as SharingResultEvents on the event bus. Login has
 * two phases: loginUser fetches a request token on the executor and opens its authentication URL
 * with an ACTION_VIEW intent, then continueLogin takes the redirect intent, exchanges the request
 * token and verifier for an access token, and stores it in model.auth. The twitter and
 * requestToken fields carry state between the phases, so continueLogin depends on an earlier
 * loginUser on this instance. Each tweet builds a new client from the stored token and secret.
 */
package ru.cyvavo.together.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.R;
import ru.cyvavo.together.enums.SharingResults;
import ru.cyvavo.together.enums.SharingTypes;
import ru.cyvavo.together.events.sharing.SharingResultEvent;
import ru.cyvavo.together.model.Model;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterUtil extends BaseSocialUtil {
	
	/**
	 * Created on the first getInstance call and then shared by every caller.
	 */
	private static TwitterUtil instance;
	
	/**
	 * Passed to startActivityForResult for the authentication page; onActivityResult compares
	 * against it to detect a cancel.
	 */
	public static final int REQUEST_CODE_LOGIN = 45;
	
	/**
	 * Written to cachedAction once a matching redirect arrives, so a repeated continueLogin, which
	 * requires cachedAction 1, does nothing.
	 */
	public static final int ACTION_CONTINUE_LOGIN = 55;
	
	/**
	 * Built in loginUser and reused by continueLogin, which needs the client that issued
	 * requestToken; every tweet call replaces it.
	 */
	private Twitter twitter;
	
	private RequestToken requestToken;
	
	/**
	 * Set by loginUser and cleared by onActivityDestroy; background tasks check it before starting
	 * activities or switching to the UI thread.
	 */
	private Activity currentActivity;
	
	private TwitterCallback currentCallback;
	
	/**
	 * Screen name taken from the access token in continueLogin; stays empty until a login
	 * completes.
	 */
	public String userName = "";
	
	private Model model = Model.getInstance();

	public interface TwitterCallback {
		public void onTwitterSuccess();
		public void onTwitterFault();
		public void onTwitterCanceled();
	}
	
	public static TwitterUtil getInstance() {
		if(instance == null) {
			instance = new TwitterUtil();
		}
		return instance;
	}

	public boolean isAlreadyLoggedIn() {
		return model.auth.isTwitterUser() && hasTokens();
	}
	
	/**
	 * A whitespace-only value counts as missing, e.g. a token of "  " trims to length 0.
	 */
	private boolean hasTokens() {
		return model.auth.getTwitterToken() != null &&
			model.auth.getTwitterToken().trim().length() != 0 &&
			model.auth.getTwitterSecret() != null &&
			model.auth.getTwitterSecret().trim().length() != 0;
	}
	
	public void loginUser(final Activity a_act, final TwitterCallback a_callback) {
		currentCallback = a_callback;
		currentActivity = a_act;
		// Marks a pending login; continueLogin proceeds only while this is 1.
		cachedAction = 1;
		
		// An existing session reports onTwitterCanceled instead of success, and no network work
		// starts.
		if(isAlreadyLoggedIn()) {
			callCancel();
			return;
		}
		
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				twitter = new TwitterFactory().getInstance();
				twitter.setOAuthConsumer(model.config.twitterConsumerKey, model.config.twitterConsumerSecret);
				// The callback URL is both required for the request token and the prefix that
				// continueLogin matches redirects against.
				if(model.auth.currentTwitterCallback == null) {
					throw new NullPointerException("AuthModel.currentTwitterCallback can't be null !!!");
				}
				try {
					requestToken = twitter.getOAuthRequestToken(model.auth.currentTwitterCallback);
					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL()));
					// Checked after the network call because the activity may have finished while
					// the token was being fetched.
					if (currentActivity == null || currentActivity.isFinishing()) {
						TLog.e(this, "Activity is gone");
						callFault();
						return;
					}
					
					// The login fails when no installed activity can open the URL, instead of
					// starting an intent that nothing handles.
					List<ResolveInfo> ris = currentActivity.getPackageManager().queryIntentActivities( 
						intent, PackageManager.MATCH_DEFAULT_ONLY 
					);
					if (ris.size()>0) {
						currentActivity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
					} else {
						callFault();
					}
				} catch (TwitterException e) {
					TLog.e(TwitterUtil.this, "onTweet error", e.getErrorCode(), e.getErrorMessage());
					callFault();
				}
			}
		});
	}
	
	public void continueLogin(final Intent intent) {
		// Ignores intents unless a login started by loginUser is pending.
		if(intent == null || cachedAction != 1) {
			return;
		}
		final Uri uri = intent.getData();
		if(model.auth.currentTwitterCallback == null) {
			throw new NullPointerException("AuthModel.currentTwitterCallback can't be null !!!");
		}
		// Only a redirect whose URI begins with the callback URL counts as the login result; any
		// other intent leaves the state unchanged.
		if (uri != null && uri.toString().startsWith(model.auth.currentTwitterCallback)) {
			// Changing the action before the async work starts makes a second delivery of the same
			// redirect a no-op.
			cachedAction = ACTION_CONTINUE_LOGIN;
			executor.execute(new Runnable() {

				@Override
				public void run() {
					String oauthVerifier = uri.getQueryParameter("oauth_verifier");
					if(oauthVerifier == null) {
						callFault();
						return;
					}

					AccessToken accessToken;
					try {
						// Uses the twitter client and requestToken left by loginUser.
						accessToken = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
						
						String oauth_token = accessToken.getToken();
						String oauth_secret = accessToken.getTokenSecret();
						userName = accessToken.getScreenName();
						
						model.auth.setTwitterToken(oauth_token);
						model.auth.setTwitterSecret(oauth_secret);
					} catch (TwitterException e) {
						TLog.e(TwitterUtil.this, "onTweet error", e.getErrorCode(), e.getErrorMessage());
						callFault();
						return;
					}
					
					// Reached only after the token and secret have been saved.
					callSuccess();
				}
			});
		}
	}
	
	public void logoutUser(final TwitterCallback a_callback) {
		// Only records the action and reports success; the tokens in model.auth are left as they
		// are.
		cachedAction = 2;
		currentCallback = a_callback;
		callSuccess();
	}
	
	public void tweet(final String id, final String a_message) {
		// Fails at once, on the caller's thread, when no credentials are stored.
		if(!hasTokens()) {
			eventBus.post(new SharingResultEvent(SharingTypes.TWITTER, SharingResults.FAULT, id));
			return;
		}
		cachedAction = 3;
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					AccessToken tok = new AccessToken(model.auth.getTwitterToken(), model.auth.getTwitterSecret());
					twitter = new TwitterFactory().getInstance();
					twitter.setOAuthConsumer(model.config.twitterConsumerKey, model.config.twitterConsumerSecret);
					twitter.setOAuthAccessToken(tok);
					// A null or empty message skips updateStatus but still posts SUCCESS.
					if(a_message != null && !a_message.isEmpty()) {
						twitter.updateStatus(a_message);
					}
					// When an activity is held, the event is posted on its UI thread; otherwise it
					// is posted from the executor thread.
					if (currentActivity != null) {
						currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								eventBus.post(new SharingResultEvent(SharingTypes.TWITTER, SharingResults.SUCCESS, id));
							}
						});
					} else {
						eventBus.post(new SharingResultEvent(SharingTypes.TWITTER, SharingResults.SUCCESS, id));
					}
				} catch(final TwitterException e) {
					TLog.e(TwitterUtil.this, "onTweet error", e.getErrorCode(), e.getErrorMessage());
					if (e.getErrorCode() == 89) {
					}
					if (currentActivity != null) {
						currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								eventBus.post(new SharingResultEvent(SharingTypes.TWITTER, SharingResults.FAULT, id, e.getErrorMessage()));
							}
						});
					} else {
						eventBus.post(new SharingResultEvent(SharingTypes.TWITTER, SharingResults.FAULT, id, e.getErrorMessage()));
					}
				}
			}
		});
	}
	
	public void tweet(final String id, final String a_url, final String a_playlistName) {
		if(!hasTokens()) {
			eventBus.post(new SharingResultEvent(SharingTypes.TWITTER, SharingResults.FAULT, id));
			return;
		}
		cachedAction = 3;
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					AccessToken tok = new AccessToken(model.auth.getTwitterToken(), model.auth.getTwitterSecret());
					twitter = new TwitterFactory().getInstance();
					twitter.setOAuthConsumer(model.config.twitterConsumerKey, model.config.twitterConsumerSecret);
					twitter.setOAuthAccessToken(tok);
					// Example: invite text + " 'Road Mix' " + at-url text + " " + url.
					String message = app.getResources().getString(R.string.share_invite) + " '" + a_playlistName + "' " + app.getResources().getString(R.string.share_at_url) + " " + a_url;
					twitter.updateStatus(message);
					if (currentActivity != null) {
						currentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								eventBus.post(new SharingResultEvent(SharingTypes.TWITTER, SharingResults.SUCCESS, id));
							}
						});
					} else {
						eventBus.post(new SharingResultEvent(SharingTypes.TWITTER, SharingResults.SUCCESS, id));
					}
				} catch(final TwitterException e) {
					TLog.e(TwitterUtil.this, "onTweet error", e.getErrorCode(), e.getErrorMessage());
					if (e.getErrorCode() == 89) {
					}
					if (currentActivity != null) {
						currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								eventBus.post(new SharingResultEvent(SharingTypes.TWITTER, SharingResults.FAULT, id, e.getErrorMessage()));
							}
						});
					} else {
						eventBus.post(new SharingResultEvent(SharingTypes.TWITTER, SharingResults.FAULT, id, e.getErrorMessage()));
					}
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a cancelled auth request is handled here; a successful login finishes through
		// continueLogin.
		if(requestCode == REQUEST_CODE_LOGIN && resultCode == Activity.RESULT_CANCELED) {
			callCancel();
		}
	}
	
	/**
	 * These helpers call the callback on the caller's thread, which includes the executor threads
	 * in loginUser and continueLogin.
	 */
	private void callSuccess() {
		if(currentCallback != null) {
			currentCallback.onTwitterSuccess();
		}
	}
	
	private void callFault() {
		if(currentCallback != null) {
			currentCallback.onTwitterFault();
		}
	}
	
	private void callCancel() {
		if(currentCallback != null) {
			currentCallback.onTwitterCanceled();
		}
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		// Later tweet results then post their events directly instead of through a UI thread.
		currentActivity = null;
	}
	
}
