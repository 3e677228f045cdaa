/*
 * Refreshes the current user from the session id given as the first parameter, then tells the
 * callback after execution whether the run was canceled, succeeded or failed.
 */
package ru.cyvavo.together.download.commands.auth;

import ru.cyvavo.core.utils.log.TLog;

public class ObtainCurrentUser extends AuthBaseUser {

    public ObtainCurrentUser(AuthCallback taskCallback, String... params) {
        super(taskCallback, params);
    }


    @Override
    protected void execute() {
        TLog.d(this, "Renew current user");
        // No network or no parameters marks the run canceled, so postExecute reports onAuthCancel
        // rather than onAuthFail.
        if (!isNetworkAvailable() || params == null || params.length < 1) {
            canceled = true;
        } else {
            sessionId = params[0];
            // A null session id skips the lookup entirely.
            if (sessionId != null) {
                obtainUserObject(sessionId);
            }
        }
    }

    @Override
    protected void postExecute() {
        super.postExecute();
        if (canceled) {
            if (callback != null) {
                callback.onAuthCancel();
            }
        } else if (user != null) {
            successAuth = true;
            if (callback != null) {
                callback.onAuthSuccess();
            }
        } else {
            if (callback != null) {
                callback.onAuthFail();
            }
        }
    }
}
