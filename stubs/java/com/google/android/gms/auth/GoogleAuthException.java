/*
 * Stand-in for Google Play services' GoogleAuthException, which is not available here: the
 * registry serves only 17.x, which needs AndroidX.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
