/*
 * Signs in through the fbauth flow and then fetches the user for the resulting session. Success is
 * judged by whether a user object arrived, not by the session alone. When a guest is signed in and
 * a session is passed, the guest's local id is kept so its items can be moved.
 */
package ru.cyvavo.together.download.commands.auth;

import ru.cyvavo.core.utils.log.TLog;

public class AuthAndObtainFacebookUser extends AuthFacebookUser
{
	public AuthAndObtainFacebookUser(AuthCallback callback, String ...	params)
	{
		super(callback, params);
	}

	@Override
	protected void execute()
	{
		TLog.d(this, "execute");

		if (!isNetworkAvailable() || params == null || params.length < 1)
		{
			canceled = true;
			return;
		}

		sessionId = params.length > 1 ? params[1] : null;

		if (model.auth.isGuestUser() && sessionId != null && !sessionId.isEmpty()) {
			needSwitchUserForItems = true;
			guestUserId = model.auth.getUserLocalId();
		}
		
		// Get Session by fbtoken
		if (!model.auth.isFacebookUser() || sessionId == null || sessionId.isEmpty()) {
			// Skipped only when the model already holds such a user and a session was passed;
			// otherwise a session returned by the server replaces the one from params.
			authFacebookUser(params);
		}

		// Now we have session in next method we have to obtain user object for this session
		if (sessionId != null) obtainUserObject(sessionId);

	}

	/**
	 * Does not call super, so AuthFacebookUser's session-based callbacks do not also fire; exactly
	 * one of cancel, success or fail is reported.
	 */
	@Override
	protected void postExecute()
	{
		if(canceled){
			if(callback != null)	callback.onAuthCancel();
		}else{
			if(user != null){
				successAuth = true;
				 if(callback != null) callback.onAuthSuccess();
			}else{
				if(callback != null) callback.onAuthFail();
			}
		}
	}
}
