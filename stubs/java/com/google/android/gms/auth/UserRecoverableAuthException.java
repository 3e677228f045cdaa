/*
 * Stand-in for Google Play services' UserRecoverableAuthException, which is not available here:
 * the registry serves only 17.x, which needs AndroidX.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token request the user can still allow: getIntent() is the consent screen.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
