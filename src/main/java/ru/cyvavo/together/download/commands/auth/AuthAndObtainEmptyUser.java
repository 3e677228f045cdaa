/*
 * Builds a local user with no network call: execute fills a fresh UserResponse from the id and
 * session in params, and postExecute always reports success, so run then hands that user to
 * ParseUserRunnable.
 */
package ru.cyvavo.together.download.commands.auth;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.gson.user.UserResponse;

public class AuthAndObtainEmptyUser extends AuthBaseUser {
	
	public AuthAndObtainEmptyUser(AuthCallback taskCallback, String ... params) {
		super(taskCallback, params);
	}

	@Override
	protected void execute() {
		try{
			user = new UserResponse();
			sessionId = params.length >= 2 ? params[1] : "";
			userId = params.length >= 1 ? params[0] : "";
			user.mongoId = userId;
			TLog.d(this, "Create Empty User with id: "+userId);
		} catch (Exception e){}
	}
	
	@Override
	protected void postExecute() {
		super.postExecute();
		successAuth = true;
		if (callback != null) callback.onAuthSuccess();
	}
}
