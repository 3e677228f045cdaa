/*
 * Shared machinery for the session commands: run calls execute, then postExecute, then parseUser,
 * all on the calling thread. Subclasses do the HTTP sign-in in execute and store the result in
 * sessionId, user and related fields. postExecute reads those fields to pick one callback and to
 * set successAuth, which parseUser needs before it hands the user to ParseUserRunnable. The HTTP
 * helpers build a fresh client per request, map JSON replies with Gson and report non-200 replies
 * through CommandsFactory.
 */
package ru.cyvavo.together.download.commands.auth;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.data.ReportData;
import ru.cyvavo.together.download.commands.parsing.ParseUserRunnable;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.gson.BaseResponse;
import ru.cyvavo.together.model.gson.user.GetUserResponse;
import ru.cyvavo.together.model.gson.user.UserResponse;

public class AuthBaseUser implements Runnable
{
	public static final String API_KEY_OS = "os";
	public static final String API_KEY_VERSION = "version";
	public static final String API_KEY_DEVICE = "device";
	public static final String API_KEY_NETWORK = "connection_type";
	public static final String API_KEY_INSTALL_ID = "installation_id";
	public static final String API_KEY_TOKEN = "access_token";
	public static final String API_KEY_VALID_UNTIL = "valid_until";

	protected AuthCallback callback;

	protected String userId;
	protected String userLogin;
	protected UserResponse user;
	protected String sessionId;
	protected int guestUserId; // Save id of guest user to update files if relocate user
	/**
	 * Endpoint path used by getAPIurl() and named in error reports. Subclasses overwrite it in
	 * their constructors, and obtainUserObject swaps it for the duration of one request.
	 */
	protected String method = "session/fbauth";

	protected TogetherApplication app;
	protected Model model;
	protected Gson gson;

	protected boolean needSwitchUserForItems = false;

	/**
	 * Set by execute when there is no network or too few params; postExecute then reports
	 * onAuthCancel.
	 */
	protected Boolean canceled = false;

	/**
	 * Set only in postExecute on success; parseUser does nothing while it is false.
	 */
	protected boolean successAuth = false;

	/**
	 * The two parse methods are not invoked in these classes; the same callback object is passed
	 * on to ParseUserRunnable.
	 */
	public interface AuthCallback
	{
		void onAuthSuccess();
		void onAuthFail();
		void onAuthCancel();
		void onParseUserSuccess();
		void onParseUserFault();
	}

	protected String[] params;
	
	public AuthBaseUser(AuthCallback taskCallback, String ... params) 
	{
		app = TogetherApplication.getInstance();
		model = Model.getInstance();
		gson = new Gson();
		this.callback = taskCallback;
		this.params = params;
	}
	
	/**
	 * The order matters: parseUser needs successAuth, which only postExecute sets, and all three
	 * steps run synchronously on the thread that calls run.
	 */
	@Override
	public void run()
	{
		execute();
		postExecute();
		
		parseUser(user);
	}

	protected void execute(){}
	protected void postExecute(){}
	
	/**
	 * Returns a new mutable list on each call, so callers can append their token or installation
	 * id; connection_type is "WiFI" when the app reports Wi-Fi and "3G" otherwise.
	 */
	protected List<NameValuePair> getPostParams()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(API_KEY_OS, "Android"));
		params.add(new BasicNameValuePair(API_KEY_VERSION, model.deviceInfo.appVersion));
		params.add(new BasicNameValuePair(API_KEY_DEVICE, model.deviceInfo.deviceName));
		params.add(new BasicNameValuePair(API_KEY_NETWORK, TogetherApplication.getInstance().getIsNetworkWifi() ? "WiFI" : "3G"));
		return params;
	}
	
	/**
	 * Reads the whole body into bytes first, so it can be parsed and, if needed, re-read as text
	 * for the error report. A Gson syntax or IO error is logged, fires onAuthFail directly and
	 * leaves the result null. A non-200 status is logged and reported, but any parsed result is
	 * still returned.
	 */
	protected BaseResponse getMappedResponse(HttpResponse response, Class<? extends BaseResponse> gsonMap)
			throws IOException
	{
		BaseResponse result = null;
		String resultString = null;
		HttpEntity entity = response.getEntity();
		
		InputStream inputstream = entity.getContent();
		byte[] bytes = IOUtils.toByteArray(inputstream);
		Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes));
		try
		{
			result = gson.fromJson(reader, gsonMap);
			resultString = result == null ? null : gson.toJson(result);
		} catch (JsonSyntaxException e) {
			TLog.e(this, "Error converting to Gson(JsonSyntaxException): ", e.getMessage());
			if (callback != null) callback.onAuthFail();
		} catch (JsonIOException e){
			TLog.e(this, "Error converting to Gson(JsonIOException): ", e.getMessage());
			if (callback != null) callback.onAuthFail();
		}

		int responseCode = response.getStatusLine().getStatusCode();
		if(responseCode != HttpStatus.SC_OK){
			// Falls back to the raw body when parsing failed or produced null.
			if(resultString == null) resultString = getRespString(bytes);
			String message = "Response code "+responseCode+"\n"+
							" Method "+method+" \n"+
							" Response "+resultString;
			TLog.e(this, message);
			// Report http error
			IUploadCommand sendHttpError = 
					CommandsFactory.getInstance().getCommand(
							11, 
							3, 
							new ReportData(message), null);
			// The report command is built from the factory with the message and run synchronously
			// before this method returns.
			sendHttpError.run();
		}
		return result;
	}
	
	/**
	 * Ends every line, including the last, with a newline, so the text always ends in one;
	 * decoding uses the platform default charset.
	 */
	private String getRespString(byte[] bytes) throws IOException{
		if(bytes != null){
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
			String currentline = null;
			
			StringBuilder stringbuilder = new StringBuilder();
			while ( ( currentline = bufferedreader.readLine() ) != null)
				stringbuilder.append(currentline + "\n");
			return stringbuilder.toString();
		}
		return null;
	}
	
	/**
	 * Plain concatenation: the path is appended to serverURL as is, with no separator added.
	 */
	protected String getAPIurl()
	{
		return model.config.serverURL + method;
	}
	
	protected String getAPIurl(String apiMethod)
	{
		return model.config.serverURL + apiMethod;
	}
	
	public boolean isNetworkAvailable()
	{
		return app.isNetworkSuiable();
	}
	
	/**
	 * GETs session/user with the session as the Authorization header. A reply carrying a user sets
	 * user, userId and userLogin; in every other case they keep their previous values. Exceptions
	 * are logged and swallowed.
	 */
	protected void obtainUserObject(String userSessionId)
	{
		HttpClient httpclient = null;
		try
		{
			TLog.d(this, "Get user object for session");
			GetUserResponse result;
			String url = getAPIurl("session/user");
			httpclient = getHttpClient();
			HttpGet httpGet = new HttpGet(url);

			httpGet.addHeader("Authorization", userSessionId);
			HttpResponse responce = httpclient.execute(httpGet);

			TLog.d(this, "Parse resonse...");
			// method is switched so that an error report names session/user, and it is restored in
			// finally even if mapping throws.
			String requestMethod = method;
			method = "session/user";
			try
			{
				result = (GetUserResponse) getMappedResponse(responce, GetUserResponse.class);
			}
			finally
			{
				method = requestMethod;
			}
		
			if (result != null)
			{
				if(result.user != null)
				{
					user = result.user;
					userId = user.mongoId;
					userLogin = user.login;
					TLog.d(this, "User object inside response: " + gson.toJson(user));
				}
				else
				{
					TLog.d(this, "Response doesn't contains key: 'user'");
					printResponseError(result);
				}
			}
		}
		catch(Exception e)
		{
			TLog.e(this, "Exception: " + e.getMessage());
		}
		finally
		{
			// Each request creates its own client, so its connections are shut down here whatever
			// the outcome.
			if (httpclient != null) httpclient.getConnectionManager().shutdown();
		}
	}

	protected void printResponseError(BaseResponse result)
	{
		if(result.message != null){
			TLog.d(this, "Error message: "+result.message);
		}
	}

	protected HttpClient getHttpClient()
	{
		final HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, Model.getInstance().deviceInfo.getUserAgent());
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		return new DefaultHttpClient(httpParams);
	}

	public UserResponse getUserObject() 
	{
		return user;
	}

	public String getSessionId() 
	{
		return sessionId;
	}

	public String getUserId()
	{
		return userId;
	}

	public int getGuestUserId() 
	{
		return guestUserId;
	}

	public boolean getNeedRelocateGuestItems() 
	{
		return needSwitchUserForItems;
	}

	/**
	 * Runs ParseUserRunnable synchronously, and only for a non-null user after a successful
	 * postExecute.
	 */
	protected void parseUser(UserResponse user)
	{
		// Runnable for parsing user related items
		if(user != null && successAuth)
		{
			new ParseUserRunnable(user, callback).run();
		}
	}
	
	/**
	 * isError is a boxed Boolean, so passing null throws on unboxing.
	 */
	protected void log(String message, Boolean isError){
		if(isError){
			TLog.e(this, message);
		}else{
			TLog.d(this, message);
		}
	}

}
