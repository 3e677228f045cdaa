/*
 * Exchanges an OAuth token and secret for a server session at session/twitter_reverse_auth. params
 * must hold at least three entries (token, session, secret); execute cancels otherwise, or when
 * there is no network. authTwitterUser posts them and stores a non-empty session from the reply in
 * sessionId. postExecute then reports cancel, success or failure.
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

public class AuthTwitterUser extends AuthBaseUser
{
	public AuthTwitterUser(AuthCallback callback, String ...	params)
	{
		super(callback, params);
		// Read by getAPIurl() in authTwitterUser and named in error reports from
		// getMappedResponse.
		method = "session/twitter_reverse_auth";
	}

	@Override
	protected void execute()
	{	

		TLog.d(this, "execute");

		if (!isNetworkAvailable() || params == null || params.length < 3)
		{
			canceled = true;
			return;
		}

		authTwitterUser(params);
	}

	/**
	 * Reads params by position: params[0] is the token, params[1] the session and params[2] the
	 * secret. The token and secret go in the form body as oauth_token and oauth_token_secret, not
	 * access_token; the session, when non-null, becomes the Authorization header.
	 */
	protected void authTwitterUser(String ... params)
	{
		HttpClient httpclient = null;
		try
		{
			String oauthToken = params[0];
			String session = params[1];
			String oauthTokenSecret = params[2];
			
			TLog.d(this, "Auth with token...");
			SessionResponse result;
			String url = getAPIurl();
			httpclient = getHttpClient();
			List<NameValuePair> postParams = getPostParams();
			postParams.add(new BasicNameValuePair("oauth_token", oauthToken));
			postParams.add(new BasicNameValuePair("oauth_token_secret", oauthTokenSecret));
			HttpPost httpPost = new HttpPost(url);

			if(session != null)
			{
				TLog.d(this, "Attach guest session");
				httpPost.addHeader("Authorization", session); 
			}

			httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			HttpResponse response = httpclient.execute(httpPost);

			TLog.d(this, "Parse responce...");
			result = (SessionResponse) getMappedResponse(response, SessionResponse.class);
			// Only a non-empty session replaces sessionId; a null result or a reply without one
			// leaves it as before, and exceptions are logged.
			if(result != null)
			{
				if (result.session != null && !result.session.isEmpty())
				{
					this.sessionId = result.session;
					TLog.d(this, "Session inside response");
				}
				else
				{
					TLog.d(this, "No session with key: session");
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
		if(canceled)
		{
			if(callback != null) callback.onAuthCancel();
			return;
		}
		if (sessionId != null)
		{
			successAuth = true;
			 if(callback != null) callback.onAuthSuccess();
		}
		else if(callback != null) callback.onAuthFail();
	}
}
