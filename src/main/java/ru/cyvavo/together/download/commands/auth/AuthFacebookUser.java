/*
 * Exchanges an access token for a server session at session/fbauth. execute cancels when there is
 * no network or no token; otherwise it calls authFacebookUser, which stores any session from the
 * reply in sessionId. postExecute then reports cancel, success when a session is held, or failure.
 * AuthAndObtainFacebookUser reuses authFacebookUser before it fetches the user.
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

public class AuthFacebookUser extends AuthBaseUser
{
	public AuthFacebookUser(AuthCallback callback, String ...	params)
	{
		super(callback, params);
		method = "session/fbauth";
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

		authFacebookUser(params);
	}

	/**
	 * params[0] is the token, and the optional params[1] is a session sent as the Authorization
	 * header. The local sessionId shadows the field, so the field changes only when the reply
	 * holds a non-empty session; any exception is logged and leaves it untouched.
	 */
	protected void authFacebookUser(String ... params){
		HttpClient httpclient = null;
		try
		{
			String facebookToken = params[0];
			String sessionId = null;
			if(params.length >= 2) sessionId = params[1];

			TLog.d(this, "Auth with token...");
			SessionResponse result;
			String url = getAPIurl("session/fbauth");
			httpclient = getHttpClient();
			List<NameValuePair> postParams = getPostParams();
			postParams.add(new BasicNameValuePair(API_KEY_TOKEN, facebookToken));
			HttpPost httpPost = new HttpPost(url);

			if(sessionId != null){
				TLog.d(this, "Attach guest session");
				httpPost.addHeader("Authorization", sessionId); 
			}

			// The body is the shared device params plus access_token, form-encoded as UTF-8.
			httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			HttpResponse response = httpclient.execute(httpPost);

			TLog.d(this, "Parse responce...");
			result = (SessionResponse) getMappedResponse(response, SessionResponse.class);
			if(result != null){
				if (result.session != null && !result.session.isEmpty())
				{
					this.sessionId = result.session;
					TLog.d(this, "Session inside response");
				}
				else
				{
					TLog.d(this, "No session with key session");
					printResponseError(result);
				}
			}
		}
		catch(Exception e)
		{
			TLog.e(this, "Exeption:  " + e.getMessage());
		}
		finally
		{
			if (httpclient != null) httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void postExecute()
	{
		super.postExecute();
		if(canceled){
			if(callback != null) callback.onAuthCancel();
			return;
		}
		if (sessionId != null){
			successAuth = true;
			 if(callback != null) callback.onAuthSuccess();
		}
		else if(callback != null) callback.onAuthFail();
	}
}
