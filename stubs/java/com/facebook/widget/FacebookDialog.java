/*
 * Stand-in for the Facebook SDK 3.x FacebookDialog, which is not available here: the served SDKs
 * (3.20.0, 3.23.1) lack LoginButton members the app calls, so the SDK is replaced as a whole.
 * Only the result callback types exist; this stand-in presents no share dialogs.
 */
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {

    private FacebookDialog() {
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    /**
     * A share dialog call waiting for its result.
     */
    public static class PendingCall {
        private PendingCall() {
        }
    }
}
