/*
 * Stand-in for the Facebook SDK 3.x Session, which is not available here: the served SDKs
 * (3.20.0, 3.23.1) lack LoginButton members the app calls, so the SDK is replaced as a whole.
 * The session opens with the access token the login screen (LoginActivity) returns to the
 * activity's onActivityResult; without one the login fails. The token is cached until the session
 * is closed and cleared.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * The request code LoginButton starts the login screen with.
     */
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static final String TOKEN_CACHE = "com.facebook.TokenCache";
    private static final String TOKEN_KEY = "token";

    private static Session activeSession;
    // Callbacks that follow whichever session is active.
    private static final List<StatusCallback> activeSessionCallbacks = new ArrayList<StatusCallback>();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public Session(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Opens the cached session and makes it the active one; null when no token is cached.
     */
    public static Session openActiveSessionFromCache(Context context) {
        String token = tokenCache(context).getString(TOKEN_KEY, null);
        if (token == null) {
            return null;
        }
        Session session = new Session(context);
        setActiveSession(session);
        session.accessToken = token;
        session.setState(SessionState.OPENED, null);
        return session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    /**
     * Null unless the session is open.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        tokenCache(context).edit().remove(TOKEN_KEY).apply();
        accessToken = null;
        if (state != SessionState.CLOSED) {
            setState(SessionState.CLOSED, null);
        }
    }

    public SessionState getState() {
        return state;
    }

    /**
     * The login screen's answer: its access token opens the session; a cancel fails the login.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Login canceled"));
            return;
        }
        accessToken = data.getStringExtra(LoginActivity.EXTRA_ACCESS_TOKEN);
        tokenCache(context).edit().putString(TOKEN_KEY, accessToken).apply();
        setState(SessionState.OPENED, null);
    }

    static synchronized void addActiveSessionCallback(StatusCallback callback) {
        if (!activeSessionCallbacks.contains(callback)) {
            activeSessionCallbacks.add(callback);
        }
    }

    static synchronized void removeActiveSessionCallback(StatusCallback callback) {
        activeSessionCallbacks.remove(callback);
    }

    /**
     * Changes of the active session are told to the callbacks registered when the main looper
     * gets to them, so an activity resuming after the login screen hears its result.
     */
    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        synchronized (Session.class) {
            if (this != activeSession) {
                return;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<StatusCallback> callbacks;
                synchronized (Session.class) {
                    callbacks = new ArrayList<StatusCallback>(activeSessionCallbacks);
                }
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }

    private static SharedPreferences tokenCache(Context context) {
        return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
    }
}
