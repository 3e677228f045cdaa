/*
 * Exchanges a token for a server session at session/googleauth through authGooglePlusUser and
 * reports the outcome in postExecute. execute is inherited from the base, so the request runs only
 * where a subclass calls authGooglePlusUser, as AuthAndObtainGooglePlusUser does.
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

public class AuthGooglePlusUser extends AuthBaseUser 
{
	public AuthGooglePlusUser(AuthCallback taskCallback, String ... params) {
		super(taskCallback, params);
	}
	
	/**
	 * params[0] is the token, and a params[1] session goes out as the Authorization header. The
	 * field sessionId is set only from a non-empty session in the reply; failures are logged and
	 * leave it as it was.
	 */
	protected void authGooglePlusUser(String ... params){
		HttpClient httpclient = null;
		try
		{
			String googlePlusToken = params[0];
			String sessionId = null;
			if(params.length >= 2) sessionId = params[1];
			
			TLog.d(this, "Auth with token...");
			SessionResponse result;
			String url = getAPIurl("session/googleauth");
			httpclient = getHttpClient();
			List<NameValuePair> postParams = getPostParams();
			// Posts the shared device params plus access_token, form-encoded as UTF-8.
			postParams.add(new BasicNameValuePair(API_KEY_TOKEN, googlePlusToken));
			HttpPost httpPost = new HttpPost(url);


			if(sessionId != null){
				TLog.d(this, "Attach guest session");
				httpPost.addHeader("Authorization", sessionId);
			}
			
			httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			HttpResponse response = httpclient.execute(httpPost);
			
			TLog.d(this, "Parse responce...");
			result = (SessionResponse) getMappedResponse(response, SessionResponse.class);
			if(result != null)
			{
				if(result.session != null && !result.session.isEmpty()){
					this.sessionId = result.session;
					TLog.d(this, "Session inside response");
				}else{
					TLog.d(this, "No session with key: session");
					printResponseError(result);
				}
			}
		} catch (Exception  e){
			TLog.e(this, "Exeption:  "+e.getMessage());
		} finally {
			if (httpclient != null) httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Exactly one callback fires: cancel takes precedence, and success needs a non-null sessionId.
	 */
	@Override
	protected void postExecute() {
		super.postExecute();
		if(canceled){
			if(callback != null) callback.onAuthCancel();
		}else if (sessionId != null){
			successAuth = true;
			if(callback != null) callback.onAuthSuccess();
		}
		else{
			if(callback != null) callback.onAuthFail();
		}
	}
}
