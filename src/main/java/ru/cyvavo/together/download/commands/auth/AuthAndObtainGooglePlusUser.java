/*
 * Signs in through the googleauth flow, fetches the user for the session, and can overwrite the
 * user's first and last name with values passed in params. params holds the token, an optional
 * session, then optional first and last names; success means a user object arrived.
 */
package ru.cyvavo.together.download.commands.auth;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.gson.user.UserResponse;

public class AuthAndObtainGooglePlusUser extends AuthGooglePlusUser 
{
	/**
	 * Taken from params[2] and params[3] and null when absent; only a non-null name replaces what
	 * the server returned.
	 */
	protected String cachedFirstname;
	protected String cachedLastName;

	public AuthAndObtainGooglePlusUser(AuthCallback taskCallback, String ... params) {
		super(taskCallback, params);
	}

	@Override
	protected void execute() {
		TLog.d(this, "execute");

		if (!isNetworkAvailable() || params == null || params.length < 1)
		{
			canceled = true;
			return;
		}

		if(params != null){
			sessionId = params.length > 1 ? params[1] : null;
			cachedFirstname = params.length > 2 ? params[2] : null;
			cachedLastName = params.length > 3 ? params[3] : null; 
		}

		if (model.auth.isGuestUser() && sessionId != null && !sessionId.isEmpty()) {
			needSwitchUserForItems = true;
			guestUserId = model.auth.getUserLocalId();
		}
		
		// Get Session by google token
		if (!model.auth.isGoogleUser() || sessionId == null || sessionId.isEmpty()){
			// Runs only when the model is not already such a user or no session was passed; when
			// both hold, the passed session goes straight to obtainUserObject.
			authGooglePlusUser(params);
		}

		// Now we have session in next method we have to obtain user object for this session
		if(sessionId != null) obtainUserObject(sessionId);
	}

	@Override
	protected void postExecute() {
		if(canceled){
			if(callback != null) callback.onAuthCancel();
		}else{
			if(user != null){
				if(cachedFirstname != null || cachedLastName != null) putName(user);
				successAuth = true;
				if(callback != null)  callback.onAuthSuccess();
			}else{
				if(callback != null) callback.onAuthFail();
			}
		}
	}
	
	private void putName(UserResponse user){
		if(cachedFirstname != null) user.firstName = cachedFirstname;
		if(cachedLastName != null) user.lastName= cachedLastName;
	}
}
