/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper, which is not available here: the served
 * SDKs (3.20.0, 3.23.1) lack LoginButton members the app calls, so the SDK is replaced as a whole.
 * While its activity is resumed, the callback hears every state change of the active session.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Makes sure there is an active session: the cached one if a token is cached, else a new
     * one that is not open yet.
     */
    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null || session.getState().isClosed()) {
            if (Session.openActiveSessionFromCache(activity) == null) {
                Session.setActiveSession(new Session(activity));
            }
        }
    }

    public void onResume() {
        if (callback != null) {
            Session.addActiveSessionCallback(callback);
        }
    }

    public void onPause() {
        if (callback != null) {
            Session.removeActiveSessionCallback(callback);
        }
    }

    /**
     * This stand-in starts no share screen, so there is no pending work to end.
     */
    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * The login screen's result goes to the active session; this stand-in starts no share screen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data,
            FacebookDialog.Callback dialogCallback) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(requestCode, resultCode, data);
        }
    }
}
