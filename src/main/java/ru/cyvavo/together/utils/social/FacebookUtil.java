/*
 * Singleton wrapper around the Facebook SDK session that tracks whether a session is open and
 * caches its access token. The host activity forwards its lifecycle calls here: onActivityCreate
 * builds a UiLifecycleHelper bound to sessionCallback, and the helper reports every session change
 * to onSessionStateChange. That method uses cachedAction to decide whether the change means
 * success or failure for the pending request. loginUser only records the request and waits for the
 * helper to report. logoutUser closes the session and reports at once. Each report fires the
 * stored callback once and then drops it, together with the activity.
 */
package ru.cyvavo.together.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import ru.cyvavo.core.utils.log.TLog;

public class FacebookUtil extends BaseSocialUtil {

    /**
     * Mirrors the last observed open state. Only setIsOpened changes it.
     */
    private Boolean isOpened = false;
    /**
     * Token of the open session. It is copied from cachedSession when the session opens and
     * cleared when it closes.
     */
    public String cachedToken;
    private UiLifecycleHelper uiHelper;
    protected Activity cachedActivity;
    private FacebookCallback cachedCallback;
    private Session cachedSession;
    protected String cachedUserName;
    private static FacebookUtil instance;

    public static FacebookUtil getInstance() {
        // The instance is created on the first call and shared after that.
        if (instance == null) instance = new FacebookUtil();
        return instance;
    }

    /**
     * Opens nothing itself. It stores the action, activity and callback so that the next session
     * change reported through sessionCallback decides the result. For example, a change to an
     * opened session while the action is 1 calls callSuccess.
     */
    public void loginUser(Activity activity, FacebookCallback callback) {
        cachedAction = BaseSocialUtil.ACTION_LOGIN_USER;
        cachedActivity = activity;
        cachedCallback = callback;
        TLog.d(this, "Login user...");
    }

    public void logoutUser(Activity activity, FacebookCallback callback) {
        cachedAction = BaseSocialUtil.ACTION_LOGOUT_USER;
        cachedActivity = activity;
        cachedCallback = callback;
        TLog.d(this, "LogOut user...");
        // If no session has been seen yet, looks up the active or cached one so that its token can
        // be cleared.
        if (cachedSession == null) cachedSession = findPreviousSession();
        if (cachedSession != null) cachedSession.closeAndClearTokenInformation();
        setIsOpened(false);
        // Success is reported at once, whether or not a session was found. callSuccess clears the
        // callback, so a later CLOSED change for this logout reports nothing again.
        callSuccess();

    }

    /**
     * Handed to UiLifecycleHelper in onActivityCreate, it passes every status change on to
     * onSessionStateChange.
     */
    private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Outcomes: a null session is a fault. An opened session is marked open, and succeeds only for
     * a login. A CLOSED state succeeds for a logout and fails a login. CLOSED_LOGIN_FAILED fails a
     * login. OPENING reports nothing. cachedSession is replaced on every call, even with null.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        cachedSession = session;
        if (cachedSession == null) {
            callFault();
        } else if (cachedSession.isOpened()) {
            TLog.d(this, "onSessionStateChange. Session is opened");
            setIsOpened(true);
            if (cachedAction == ACTION_LOGIN_USER) callSuccess();
        } else {
            TLog.d(this, "onSessionStateChange. Session is closed. State:", state);
            // Only a fully closed session clears the open flag and token. Intermediate states
            // leave the last values in place.
            if (cachedSession.isClosed()) setIsOpened(false);
            if (state.equals(SessionState.OPENING)) {
            }
            if (state.equals(SessionState.CLOSED)) {
                if (cachedAction == ACTION_LOGOUT_USER) callSuccess();
                if (cachedAction == ACTION_LOGIN_USER) callFault();
            }
            if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                if (cachedAction == ACTION_LOGIN_USER) callFault();
            }
        }
    }

    /**
     * Prefers the SDK's active session. Otherwise it tries to reopen one from the token cache,
     * which needs an activity. It returns null when neither exists.
     */
    protected Session findPreviousSession() {
        Session previousSession = Session.getActiveSession();
        if (previousSession == null && cachedActivity != null) {
            previousSession = Session.openActiveSessionFromCache(cachedActivity);
        }
        return previousSession;
    }

    public void onActivityCreate(Activity context, Bundle savedInstanceState) {
        this.cachedActivity = context;
        // A new helper is made for each activity. The resume, pause and stop hooks forward nothing
        // until this has run, because they check for null.
        uiHelper = new UiLifecycleHelper(cachedActivity, sessionCallback);
        uiHelper.onCreate(savedInstanceState);
    }

    ;

    public void onActivityResume() {
        if (uiHelper != null) uiHelper.onResume();
    }

    ;

    public void onActivityPause() {
        if (uiHelper != null) uiHelper.onPause();
    }

    ;

    public void onActivityStop() {
        if (uiHelper != null) uiHelper.onStop();
    }

    ;

    public void onActivityDestroy() {
        // Clears the helper, activity, callback and session. isOpened and cachedToken are kept, so
        // getIsOpened still reports the last state.
        if (uiHelper != null) uiHelper.onDestroy();
        uiHelper = null;
        cachedActivity = null;
        cachedCallback = null;
        cachedSession = null;
    }

    ;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (uiHelper != null) {
            // Passing results to the helper lets the SDK finish its login and dialog flows. Dialog
            // outcomes only reach dialogCallback, which just logs them.
            uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
        }
    }

    private com.facebook.widget.FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            TLog.d(this, String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            TLog.d(this, "Success!");
        }
    };

    /**
     * With true it reads the token from cachedSession, so cachedSession must be non-null at that
     * point. onSessionStateChange assigns it just before. False clears the token and the user
     * name.
     */
    protected void setIsOpened(Boolean olsIsLogged) {
        if (olsIsLogged) {
            isOpened = true;
            cachedToken = cachedSession.getAccessToken();
        } else {
            isOpened = false;
            cachedToken = null;
            cachedUserName = null;
        }
    }

    public Boolean getIsOpened() {
        return isOpened;
    }

    /**
     * Each of the three report methods fires at most once per stored callback. Afterwards the
     * callback and activity are null, so a repeat report does nothing.
     */
    protected void callSuccess() {
        if (cachedCallback != null) {
            cachedCallback.onFacebookSuccess();
            cachedActivity = null;
            cachedCallback = null;
        }
    }

    protected void callFault() {
        if (cachedCallback != null) {
            cachedCallback.onFacebookFault();
            cachedActivity = null;
            cachedCallback = null;
        }
    }

    protected void callCanceled() {
        if (cachedCallback != null) {
            cachedCallback.onFacebookCanceled();
            cachedActivity = null;
            cachedCallback = null;
        }
    }

    /**
     * Implemented by callers of loginUser and logoutUser. Exactly one method is called for each
     * request, if any is called at all.
     */
    public interface FacebookCallback {
        public void onFacebookSuccess();

        public void onFacebookCanceled();

        public void onFacebookFault();
    }
}
