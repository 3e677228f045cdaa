/*
 * Builds the database values for one user from a server user response, saves them through
 * CreateUpdateUserCommand, then reports to an optional auth callback. run first looks for an
 * existing row by mongoID. If none is found and the current local user is still empty, it looks by
 * that user's local userID, so the server data merges into that row. Otherwise it starts from
 * empty values. updateUserFromJSON then overwrites only the fields the response carries and runs
 * the save on the same thread. A null response skips all of this and reports a fault instead.
 */
package ru.cyvavo.together.download.commands.parsing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.download.commands.BaseCommand;
import ru.cyvavo.together.download.commands.auth.AuthBaseUser;
import ru.cyvavo.together.download.commands.getdata.CreateUpdateUserCommand;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.user.UserResponse;
import ru.cyvavo.together.utils.ConvertDataUtil;

public class ParseUserRunnable implements Runnable {
	private UserResponse jUser;
	/**
	 * Row being built: a copy of the matched database row, or empty values when nothing matched;
	 * run always sets it before updateUserFromJSON reads it.
	 */
	private ContentValues userCV;
	private AuthBaseUser.AuthCallback authCallback;
	private TogetherApplication app = TogetherApplication.getInstance();
	private Model model = Model.getInstance();
	
	public ParseUserRunnable(UserResponse jUser, AuthBaseUser.AuthCallback callback){
		this.authCallback = callback;
		this.jUser = jUser;
	}
	
	@Override
	public void run() {
		if (jUser == null){
			onFault(new Exception("Null JSON User object"));
			return;
		}
		Boolean hasUser = false;
		if (jUser.mongoId != null && !jUser.mongoId.isEmpty()){
			String mongoId = jUser.mongoId;
			Cursor c = app.getContentResolver().query(Contract.USER_CONTENT_URI, null, "mongoID=?", 
					new String[]{mongoId}, null);
			if (c != null){
				if (c.moveToFirst()){
					userCV = new ContentValues();
					// Copies every column of the matched row, so the save keeps fields the
					// response leaves out.
					DatabaseUtils.cursorRowToContentValues(c, userCV);
					hasUser = true;
				}
				c.close();
			}
		}
		if (!hasUser){
			int currentUserLocalId = model.auth.getUserLocalId();
			// fall back to the current local user while it is still empty
			if (currentUserLocalId != -1 && model.auth.isEmptyUser()){
				Cursor c = app.getContentResolver().query(Contract.USER_CONTENT_URI, null, "userID=?", 
						new String[]{String.valueOf(currentUserLocalId)}, null);
				if (c != null){
					if (c.moveToFirst()){
						userCV = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(c, userCV);
						hasUser = true;
					}
					c.close();
				}
			}
		}
		// Neither lookup matched, so a new user row is built from the response alone.
		if (!hasUser){
			userCV = new ContentValues();
		}
		updateUserFromJSON();
	}

	private void updateUserFromJSON(){
		if (userCV.containsKey("mongoID") && userCV.get("mongoID") != null){
			TLog.d(this, "updateFromJSON user with mongoId " +
					userCV.getAsString("mongoID"));
		}
		// The user counts as new only when the server reports zero records and zero space used;
		// with 3 records the flag is false.
		model.auth.setUserIsNewbie((jUser.recordsCount == 0 && jUser.spaceUsed == 0));
		// A negative spaceUsed is not stored, which keeps any previous value.
		if (jUser.spaceUsed >= 0){
			userCV.put("spaceUsed", jUser.spaceUsed);
		}
		boolean isPremium = jUser.premium;
		userCV.put("premium", isPremium);
		if (jUser.updated != 0){
			// The server value is scaled by 1000 before conversion, e.g. 1700 becomes 1700000; a
			// zero value leaves the stored date untouched.
			double updatedj =  jUser.updated * 1000;
			userCV.put("updated", ConvertDataUtil.convertServersideDate((long)updatedj));
		}
		if (jUser.created != 0){
			double createdj =  jUser.created * 1000;
			userCV.put("created", ConvertDataUtil.convertServersideDate((long)createdj));
		}
		String firstName;
		// Null or empty names are skipped so they do not blank a stored name.
		if (jUser.firstName != null && !jUser.firstName.isEmpty()){
			firstName = jUser.firstName;
			if (firstName != null){
				userCV.put("firstName", firstName);
			}
		}
		String lastName;
		if (jUser.lastName != null && !jUser.lastName.isEmpty()){
			lastName = jUser.lastName;
			if (lastName != null){
				userCV.put("lastName", lastName);
			}
		}
		// avatar
		if (jUser.avatarUrl != null && !jUser.avatarUrl.isEmpty()){
			userCV.put("avatar", jUser.avatarUrl);
		}
		if (jUser.coverUrl != null && !jUser.coverUrl.isEmpty()){
			userCV.put("coverUrl", jUser.coverUrl);
		}
		if (jUser.login != null && !jUser.login.isEmpty()){
			// The login is stored in the email column.
			String email = jUser.login;
			if (email != null){
				userCV.put("email", email);
			}
		}
		if (jUser.mongoId != null && !jUser.mongoId.isEmpty()){
			userCV.put("mongoID", jUser.mongoId);
		}

		// The save runs directly on this thread, so the callback below fires only after
		// CreateUpdateUserCommand.run returns.
		BaseCommand cmd = new CreateUpdateUserCommand(userCV);
		cmd.run();
		if (authCallback != null){
			authCallback.onParseUserSuccess();
		}
	}
	
	/**
	 * Logs the stack trace and notifies the callback; it is called only for a null response.
	 */
	private void onFault(Exception e){
		TLog.e(this, "Exception parsing User: ", 
				TLog.getStackTraceString(e));
		if (authCallback != null){
			authCallback.onParseUserFault();
		}
	}
	
}
