/*
 * Singleton that uses Google Play services' Plus API to sign a user in, fetch an OAuth token and
 * profile names, sign out, and share a URL. Each public operation first stores its action,
 * activity, callback and arguments in fields. It then either finishes the work, if the client is
 * connected and has what it needs, or starts a step such as connecting, a resolution screen or a
 * token fetch. When that step completes, onConnected, onActivityResult or loadToken calls
 * retryLastAction, which re-enters the same public method with the stored arguments. Blocking
 * token calls run on the shared executor. Results reach the callback on the UI thread or, for a
 * share with no callback, go to the event bus. Only one request is tracked at a time, and a new
 * call overwrites the stored fields.
 */
package ru.cyvavo.together.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.enums.SharingResults;
import ru.cyvavo.together.enums.SharingTypes;
import ru.cyvavo.together.events.sharing.SharingResultEvent;

public class GoogleUtil
        extends BaseSocialUtil
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener

{
    /**
     * Request codes for the install dialog, error resolution, share screen and permission screen.
     * onActivityResult switches on them, so the four values must stay distinct.
     */
    private static final int REQUEST_CODE_INSTALL_PLUS = 555;
    private static final int REQUEST_CODE_RESOLVE_ERR = 444;
    private static final int REQUEST_CODE_PUBLISH = 777;
    public static final int REQUEST_GET_PERMISSIONS = 333;
    /**
     * Hides the base constant of the same name with the same value, 0.
     */
    public static final int ACTION_NULL = 0;

    protected ConnectionResult connectionResult;
    protected GoogleApiClient client;

    /**
     * cachedToken stays null until loadToken succeeds. loginUser and logOutUser branch on it.
     */
    protected String cachedToken;
    private String cachedEmailAddress;
    private String cachedDisplayedName;
    protected String cachedFirstName;
    protected String cachedLastName;
    protected String cachedUserName;

    private Activity cachedActivity;
    /**
     * Holds the last non-success code from checkGooglePlusAvailable, for instalGooglePlus to show
     * or reject.
     */
    protected int cachedErrCode;
    private GooglePlusCallback cachedCallback;
    private String cachedUrl;
    private String cachedTitle;
    protected String cachedId;

    /**
     * Space-separated scopes. loadToken prefixes them with "oauth2:" to build the scope string for
     * GoogleAuthUtil.getToken.
     */
    private static final String SCOPES = "https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/plus.me";
    /**
     * Created eagerly when the class loads, and returned by getInstance.
     */
    protected static final GoogleUtil currInstance = new GoogleUtil();

    public static GoogleUtil getInstance() {
        return currInstance;
    }

    /**
     * Built once, against whichever activity is cached at first use. Later calls reuse it until
     * onActivityDestroy resets client.
     */
    protected GoogleApiClient getPlusClient() {
        if (client == null) {
            client = new GoogleApiClient
                    .Builder(cachedActivity, this, this)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addScope(Plus.SCOPE_PLUS_PROFILE)
                    .build();
        }
        return client;
    }

    /**
     * The account email is read on every connect. The person is loaded only while
     * cachedDisplayedName is null, that is, on the first connect and again after logOutUser. A
     * null person reports a fault and does not retry the pending action.
     */
    public void onConnected(Bundle connectionHint) {
        log("PlusClient.onConnected.");
        cachedEmailAddress = Plus.AccountApi.getAccountName(client);
        if (cachedDisplayedName == null) {
            log("PlusClient.loadPerson.");
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(client);
            if (currentPerson!=null) {
                log("PlusClient person loaded successfully");
                cachedDisplayedName = currentPerson.getDisplayName();
                if (currentPerson.getName() != null) {
                    cachedLastName = currentPerson.getName().getFamilyName();
                    cachedFirstName = currentPerson.getName().getGivenName();
                }
                retryLastAction();
            }else {
                log("PlusClient fault loading person ");
                callFault();
            }
        } else {
            retryLastAction();
        }
    }

    public void onConnectionSuspended(int cause) {
        log("PlusClient.onConnectionSuspended. Cause " + cause);

    }

    public void onConnectionFailed(ConnectionResult result) {
        log("PlusClient.onConnectionFailed. has resolution: " + result.hasResolution());
        connectionResult = result;
        // With a resolution, a system screen is started. Its result comes back to onActivityResult
        // as REQUEST_CODE_RESOLVE_ERR. If starting it throws, the client simply reconnects.
        // Without a resolution the request fails.
        if (connectionResult.hasResolution()) {
            try {
                log("Try to start resolution");
                connectionResult.startResolutionForResult(cachedActivity, REQUEST_CODE_RESOLVE_ERR);
            } catch (Throwable ex) {
                log("SendIntent exception: " + ex.getMessage(), true);
                client.connect();
            }
        } else {
            callFault();
        }
    }

    /**
     * Re-runs the pending operation with the stored arguments. ACTION_NULL matches no case and
     * does nothing. A publish always goes through the callback overload, and a stored null
     * callback keeps it in event form.
     */
    protected void retryLastAction() {
        switch (cachedAction) {
            case BaseSocialUtil.ACTION_LOGIN_USER:
                loginUser(cachedActivity, cachedCallback);
                break;
            case BaseSocialUtil.ACTION_LOGOUT_USER:
                logOutUser(cachedActivity, cachedCallback);
                break;
            case BaseSocialUtil.ACTION_PUBLISH_RECORD:
                publishUrl(cachedActivity, cachedCallback, cachedUrl, cachedId, cachedTitle);
                break;
        }
    }

    /**
     * Returns true only for SUCCESS. Any other code is kept in cachedErrCode.
     */
    protected Boolean checkGooglePlusAvailable() {
        Boolean result = false;
        final int errCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(cachedActivity);
        if (errCode == ConnectionResult.SUCCESS)
            result = true;
        else
            cachedErrCode = errCode;
        return result;
    }

    protected void instalGooglePlus() {
        // Runs only while the activity is alive. If it has gone or is finishing, no dialog appears
        // and no result is reported.
        if (cachedActivity != null && !cachedActivity.isFinishing()) {
            cachedActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For recoverable codes, the Play services error dialog is shown, and its
                    // result returns as REQUEST_CODE_INSTALL_PLUS. Other codes fail the request.
                    if (GooglePlayServicesUtil.isUserRecoverableError(cachedErrCode))
                        GooglePlayServicesUtil.getErrorDialog(cachedErrCode, cachedActivity,
                                REQUEST_CODE_INSTALL_PLUS).show();
                    else {
                        log("GooglePlayServices error "+cachedErrCode+". Device is not supported",true);
                        callFault();
                    }

                }
            });
        }
    }

    /**
     * Typical first sign-in: the client is null, so it is built, and not yet connected, so connect
     * is called. onConnected loads the person and retries, giving a connected client with no
     * token, so loadToken runs. The token arrives and a retry follows. This third call finds a
     * token and calls callSuccess.
     */
    public void loginUser(Activity activity, GooglePlusCallback googleCallback) {
        log("loginUser");
        cachedAction = BaseSocialUtil.ACTION_LOGIN_USER;
        this.cachedActivity = activity;
        this.cachedCallback = googleCallback;

        // The availability check runs only while no client exists. Once a client is built, later
        // calls skip it.
        if (client == null) {
            Boolean available = checkGooglePlusAvailable();
            if (!available) {
                instalGooglePlus();
                return;
            }
            client = getPlusClient();
        }
        log("PlusClient.isConnected: " + getPlusClient().isConnected());
        if (client.isConnected()) {
            if (cachedToken == null) {
                loadToken();
            } else {
                callSuccess();
            }
        } else {
            client.connect();
        }
    }

    public void logOutUser(Activity activity, GooglePlusCallback googleCallback) {
        log("logOutUser");
        cachedAction = BaseSocialUtil.ACTION_LOGOUT_USER;
        this.cachedActivity = activity;
        this.cachedCallback = googleCallback;
        // Clearing the display name makes the next onConnected reload the person.
        cachedDisplayedName = null;
        if (client != null && client.isConnected()) {
            if (cachedToken != null) {
                // clearToken blocks, so it runs on the executor. The token is dropped and the
                // client disconnected before success is reported.
                Runnable invalidateExecutor = new Runnable() {
                    @Override
                    public void run() {
                        log("Invalidate token.");
                        try {
                            GoogleAuthUtil.clearToken(cachedActivity, cachedToken);
                            cachedToken = null;
                            client.disconnect();
                            callSuccess();
                        } catch (Exception ex) {
                            TLog.e(this, "Error to invalidate token: " + TLog.getStackTraceString(ex));
                            callFault();
                        }
                    }
                };
                executor.execute(invalidateExecutor);
            } else {
                // With no token to clear, one is fetched first. loadToken then retries logOutUser,
                // which now finds a token and clears it.
                log("Load cached token...");
                loadToken();
            }
        } else {
            log("Connect GooglePlus client...");
            getPlusClient().connect();
        }
    }

    /**
     * Does not need a token, only a connected client. The share screen's result returns as
     * REQUEST_CODE_PUBLISH. If the client is not connected, onConnected retries the publish.
     */
    public void publishUrl(Activity activity, GooglePlusCallback callback, String url, String id, String title) {
        cachedActivity = activity;
        cachedCallback = callback;
        cachedUrl = url;
        cachedTitle = title;
        cachedId = id;
        cachedAction = BaseSocialUtil.ACTION_PUBLISH_RECORD;

        if (client != null && client.isConnected()) {
            // Builds a plain-text share whose text is the title and whose content link is the URL.
            Intent shareIntent = new PlusShare.Builder(cachedActivity).setType("text/plain").setText(cachedTitle).setContentUrl(Uri.parse(cachedUrl)).getIntent();
            cachedActivity.startActivityForResult(shareIntent, REQUEST_CODE_PUBLISH);
        } else {
            log("Connect GooglePlus client...");
            getPlusClient().connect();
        }
    }

    /**
     * Without a callback, the outcome is posted as a SharingResultEvent carrying id, through
     * dispatchResultEvent.
     */
    public void publishUrl(Activity activity, String url, String id, String title) {
        cachedActivity = activity;
        cachedCallback = null;
        cachedUrl = url;
        cachedTitle = title;
        cachedId = id;
        cachedAction = BaseSocialUtil.ACTION_PUBLISH_RECORD;

        if (client != null && client.isConnected()) {
            Intent shareIntent = new PlusShare.Builder(cachedActivity).setType("text/plain").setText(cachedTitle).setContentUrl(Uri.parse(cachedUrl)).getIntent();
            cachedActivity.startActivityForResult(shareIntent, REQUEST_CODE_PUBLISH);
        } else {
            log("Connect GooglePlus client...");
            getPlusClient().connect();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("OnActivityResult: " + requestCode + ", " + resultCode);
        switch (requestCode) {
            case REQUEST_CODE_INSTALL_PLUS:
                // 0 is Activity.RESULT_CANCELED, so a dismissed dialog is reported as a cancel.
                // RESULT_OK retries the action, and any other code is a fault.
                if (resultCode == 0) {
                    log("Install canceled", true);
                    callCanceled();
                } else if (resultCode == Activity.RESULT_OK) {
                    retryLastAction();
                } else {
                    log("Install failed", true);
                    callFault();
                }
                break;
            case REQUEST_CODE_PUBLISH:
                if (resultCode == Activity.RESULT_OK) {
                    log("Publish Url success");
                    callSuccess();
                } else {
                    log("Publish Url failed", true);
                    callFault();
                }
                break;
            case REQUEST_CODE_RESOLVE_ERR:
                if (resultCode == Activity.RESULT_OK) {
                    // The stored connection result is cleared before retrying, since the
                    // resolution has been used.
                    connectionResult=null;
                    retryLastAction();
                } else {
                    log("Resolve error failed");
                    callFault();
                }
                break;
            case REQUEST_GET_PERMISSIONS:
                if (resultCode == Activity.RESULT_OK) {
                    retryLastAction();
                } else {
                    log("Get Acc permissions failed", true);
                    callFault();
                }
                break;
        }
    }

    /**
     * getToken blocks on the network, so it runs on the executor. The recoverable exception is
     * caught before the general one. It means the user must grant access, so its intent is started
     * on the UI thread and the answer returns as REQUEST_GET_PERMISSIONS, which retries the
     * action.
     */
    protected void loadToken() {
        Runnable tokenExecutor = new Runnable() {
            @Override
            public void run() {
                try {
                    cachedToken = GoogleAuthUtil.getToken(cachedActivity, cachedEmailAddress, "oauth2:" + SCOPES);
                    log("Token arrived");
                    retryLastAction();
                } catch (final UserRecoverableAuthException e) {
                    // If the activity has gone, the consent screen is not shown and nothing is
                    // reported.
                    if (cachedActivity != null)
                        cachedActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                log("UserRecoverableAuthException to get token: " + e.getMessage());
                                try {
                                    if (cachedActivity != null) cachedActivity.startActivityForResult(e.getIntent(),
                                            REQUEST_GET_PERMISSIONS);
                                } catch (NullPointerException ex) {
                                    TLog.e(this, "Null pointer getting Intent: ", e.getMessage());
                                }
                            }
                        });
                } catch (final Exception e) {
                    log("Exception to get token: " + e.getMessage());
                    callFault();

                }
            }
        };
        executor.execute(tokenExecutor);
    }

    protected void callSuccess() {
        // With no callback, the result becomes an event, and only a publish produces one. With a
        // callback, it runs on the UI thread and is cleared there. If there is no activity,
        // nothing runs and the callback stays set.
        if (cachedCallback == null) {
            dispatchResultEvent(SharingResults.SUCCESS);
        } else {
            Runnable callExecutor = new Runnable() {
                @Override
                public void run() {
                    cachedCallback.onGooglePlusSuccess();
                    cachedCallback = null;
                }
            };
            if (cachedActivity != null) cachedActivity.runOnUiThread(callExecutor);
        }
    }

    protected void callFault() {

        if (cachedCallback == null) {
            dispatchResultEvent(SharingResults.FAULT);
        } else {
            Runnable callExecutor = new Runnable() {
                @Override
                public void run() {
                    cachedCallback.onGooglePlusFault();
                    cachedCallback = null;
                }
            };
            if (cachedActivity != null) cachedActivity.runOnUiThread(callExecutor);
        }
    }

    /**
     * In event form a cancel is reported as FAULT. With no activity the callback is not run and
     * stays set.
     */
    protected void callCanceled() {
        if (cachedCallback == null) {
            dispatchResultEvent(SharingResults.FAULT);
        } else {
            Runnable callExecutor = new Runnable() {
                @Override
                public void run() {
                    cachedCallback.onGooglePlusCanceled();
                    cachedCallback = null;
                }
            };
            if (cachedActivity != null) cachedActivity.runOnUiThread(callExecutor);
        }
    }

    private void dispatchResultEvent(SharingResults result) {
        // Only ACTION_PUBLISH_RECORD produces an event. A failed login with no callback, for
        // example, posts nothing.
        switch (cachedAction) {
            case BaseSocialUtil.ACTION_PUBLISH_RECORD:
                eventBus.post(new SharingResultEvent(SharingTypes.GOOGLE, result, cachedId));
                break;
        }
    }

    public interface GooglePlusCallback {
        public void onGooglePlusSuccess();

        public void onGooglePlusFault();

        public void onGooglePlusCanceled();
    }

    /**
     * The base drops the event bus, and this drops the activity and the client this class keeps in
     * its own fields.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        cachedActivity = null;
        if (client != null) {
            client.disconnect();
            client = null;
        }
    }

    @Override
    public String getUserName() {
        // The display name from the loaded person. It is null before the first successful connect
        // and after logOutUser.
        return cachedDisplayedName;
    }
    public String getLastName(){
        return cachedLastName;
    }
    public String getFirstName(){
        return cachedFirstName;
    }
    public String getToken(){
        return cachedToken;
    }
    public String getEmail(){
        return cachedEmailAddress;
    }

    protected void log(String message) {
        TLog.d(this, message);
    }

    protected void log(String message, Boolean isError) {
        // With isError true the message is logged at error level. Otherwise it goes to debug
        // through log(String).
        if (isError)TLog.e(this, message);
        else log(message);
    }
}
