/*
 * Obtains a guest session for an installation id from session/guestauth. execute cancels when
 * there is no network or no id; otherwise it posts the id through authGuestUser. A non-empty
 * session in the reply goes into sessionId, and postExecute reports cancel, success or failure
 * from canceled and sessionId. AuthAndObtainGuestUser reuses authGuestUser before fetching the
 * user.
 */
package ru.cyvavo.together.download.commands.auth;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.gson.user.SessionResponse;

public class AuthGuestUser extends AuthBaseUser {
	
	public AuthGuestUser(AuthCallback taskCallback, String ... params) {
		super(taskCallback, params);
		// getAPIurl() without an argument reads this, so authGuestUser posts to session/guestauth.
		method = "session/guestauth";
	}
	
	@Override
	protected void execute() {
		super.execute();
		TLog.d(this, "execute");
		if (!isNetworkAvailable() || params == null || params.length < 1)
		{
			canceled = true;
			return;
		}
		
		String installationId = params[0];
		// Get Session by installation id
		authGuestUser(installationId);
	}
	
	/**
	 * Sends no Authorization header, only the device params plus installation_id. Exceptions are
	 * logged and swallowed, and the connection manager is shut down in finally; sessionId is
	 * written only when the reply holds a non-empty session.
	 */
	protected void authGuestUser(String installationId){
		HttpClient httpclient = null;
		try
		{
			TLog.d(this, "Request session for install id: "+installationId);
			SessionResponse result;
			String url = getAPIurl();
			httpclient = getHttpClient();
			List<NameValuePair> postParams = getPostParams();
			postParams.add(new BasicNameValuePair(API_KEY_INSTALL_ID, installationId));
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			HttpResponse response = httpclient.execute(httpPost);

			TLog.d(this, "Parse resonse...");
			result = (SessionResponse) getMappedResponse(response, SessionResponse.class);
			if(result != null){
				if(result.session != null && !result.session.isEmpty()){
					this.sessionId = result.session;
					TLog.d(this, "Session inside response");
				}else{
					TLog.d(this, "Response doesn't contains key: session");
					printResponseError(result);
				}
			}
		} catch(Exception e){
			TLog.e(this, "Exception: "+e.getMessage());
		} finally {
			if (httpclient != null) httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * sessionId is never set from params here, so a non-null value means the server returned a
	 * session.
	 */
	@Override
	protected void postExecute() {
		super.postExecute();
		if(canceled){
			if(callback != null) callback.onAuthCancel();
			return;
		}

		if(sessionId != null){
			successAuth = true;
			if(callback != null) callback.onAuthSuccess();
		}
		else if(callback != null) callback.onAuthFail();
	}

	
}
