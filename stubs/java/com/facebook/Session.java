/*
 * Stand-in for the Facebook SDK 3.x Session, which is not available here: the served SDKs
 * (3.20.0, 3.23.1) lack LoginButton members the app calls, so the SDK is replaced as a whole.
 * A plain sign-in: the user is the device's Facebook account (account type
 * "com.facebook.auth.login" in AccountManager) and the session opens, without any login screen,
 * with the access token "facebook-token:<account name>", which the server stand-in accepts. With
 * no such account the login fails. The token is cached until the session is closed and cleared.
 */
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final String ACCOUNT_TYPE = "com.facebook.auth.login";
    private static final String TOKEN_PREFIX = "facebook-token:";
    private static final String TOKEN_CACHE = "com.facebook.TokenCache";
    private static final String TOKEN_KEY = "token";

    private static Session activeSession;
    // Callbacks that follow whichever session is active.
    private static final List<StatusCallback> activeSessionCallbacks = new ArrayList<StatusCallback>();

    private final Context context;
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
     * Signs in as the device's Facebook account.
     */
    public void openForRead() {
        setState(SessionState.OPENING, null);
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("No Facebook account on this device"));
            return;
        }
        accessToken = TOKEN_PREFIX + accounts[0].name;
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
     * Changes of the active session are told to its callbacks.
     */
    private void setState(SessionState newState, Exception exception) {
        state = newState;
        List<StatusCallback> callbacks;
        synchronized (Session.class) {
            if (this != activeSession) {
                return;
            }
            callbacks = new ArrayList<StatusCallback>(activeSessionCallbacks);
        }
        for (StatusCallback callback : callbacks) {
            callback.call(this, newState, exception);
        }
    }

    private static SharedPreferences tokenCache(Context context) {
        return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
    }
}
