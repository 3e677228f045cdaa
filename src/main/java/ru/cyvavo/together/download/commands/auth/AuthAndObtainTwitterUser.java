/*
 * Signs in through the reverse-auth flow, fetches the user for the session, and can replace the
 * user's first name with a name from params[3]. Unlike the other obtain flows, it cancels when
 * fewer than two params are given; params[1] is the session.
 */
package ru.cyvavo.together.download.commands.auth;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.gson.user.UserResponse;

public class AuthAndObtainTwitterUser extends AuthTwitterUser 
{
	protected String cachedUserName;

	public AuthAndObtainTwitterUser(AuthCallback callback, String ... params) 
	{
		super(callback, params);
	}

	@Override
	protected void execute() 
	{
		TLog.d(this, "execute");

		if (!isNetworkAvailable() || params == null || params.length < 2)
		{
			canceled = true;
			return;
		}

		if(params != null){
			sessionId = params.length > 1 ? params[1] : null;
			cachedUserName = params.length > 3 ? params[3] : null; 
		}

		if (model.auth.isGuestUser() && sessionId != null && !sessionId.isEmpty()) 
		{
			needSwitchUserForItems = true;
			guestUserId = model.auth.getUserLocalId();
		}

		// Get Session by twitter token
		if (!model.auth.isTwitterUser() || sessionId == null || sessionId.isEmpty()) 
		{
			// A session already held by such a user skips the server call and is used directly by
			// obtainUserObject.
			authTwitterUser(params);
		}

		// Now we have session in next method we have to obtain user object for this session
		if(sessionId != null) obtainUserObject(sessionId);
	}

	@Override
	protected void postExecute() 
	{
		if (canceled)
		{
			if (callback != null)	callback.onAuthCancel();
		} 
		else
		{
			if (user != null)
			{
				// The cached name goes into firstName only; lastName keeps the server value.
				if(cachedUserName != null) putName(user);
				successAuth = true;
				if (callback != null)  callback.onAuthSuccess();
			}
			else
			{
				if (callback != null) callback.onAuthFail();
			}
		}
	}

	private void putName(UserResponse user)
	{
		if (cachedUserName != null) user.firstName = cachedUserName;
	}
}
