/*
 * Stand-in for the Facebook SDK 3.x SessionState, which is not available here: the served SDKs
 * (3.20.0, 3.23.1) lack LoginButton members the app calls, so the SDK is replaced as a whole.
 */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isClosed() {
        return this == CLOSED || this == CLOSED_LOGIN_FAILED;
    }
}
