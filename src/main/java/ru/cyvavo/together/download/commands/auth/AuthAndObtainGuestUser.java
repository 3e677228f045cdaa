package ru.cyvavo.together.download.commands.auth;

import ru.cyvavo.core.utils.log.TLog;

public class AuthAndObtainGuestUser extends AuthGuestUser {

	public AuthAndObtainGuestUser(AuthCallback taskCallback, String ... params) {
		super(taskCallback, params);
	}
	
	@Override
	protected void execute() {
		TLog.d(this, "doInBackground...");
		if (!isNetworkAvailable() || params == null || params.length < 1)
		{
			canceled = true;
			return;
		}
		
		// The installation id is the only input; authGuestUser must set sessionId for the user
		// request below to run.
		String installationId = params[0];
		// Get Session by installation id
		authGuestUser(installationId);
		
		// Now we have session in next method we have to obtain user object for this session
		if (sessionId != null) obtainUserObject(sessionId);
	}

	@Override
	protected void postExecute() {
		if(canceled){
			if(callback != null) callback.onAuthCancel();
		}else{
			// Unlike AuthGuestUser, success here needs a user object, not only a session.
			if(user != null){
				successAuth = true;
				if(callback != null)callback.onAuthSuccess();
			}else{
				if(callback != null) callback.onAuthFail();
			}
		}
	}
}
