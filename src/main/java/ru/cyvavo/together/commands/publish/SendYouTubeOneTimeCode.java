/*
 * Sends a YouTube one-time authorization code, together with platform "android", in a form-encoded
 * POST to users/<remote id>/process-auth-code. run clears canBeDelayed through super.run. It
 * reports false for both outcomes on an unsuitable network; otherwise it reports local success as
 * true and the POST result as remote success. A response message counts as failure, and its rc is
 * kept in errorCode.
 */
package ru.cyvavo.together.commands.publish;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.gson.BaseResponse;

public class SendYouTubeOneTimeCode extends BasePublishCommand {

	public SendYouTubeOneTimeCode(InternalData data, UploadCommandStatusCallback statuscallback) {
		super(data, statuscallback);
	}

	@Override
	public void run() {
		super.run();
		
		if (!isNetworkSuitable()) {
			completeExecution(false, false);
		} else {
			Boolean success = sendCode();
			
			completeExecution(true, success);
		}
	}
	
	private Boolean sendCode() {
		Boolean success = false;
		
		// A null code fails without a request; an empty code is still sent.
		if (getOneTimeCode() == null) {
			success = false;
		} else {
			// With an unready session the command only logs, and success stays false.
			if (getSessionId() != null && getSessionId().equals("emptySession")) {
				TLog.e(this, "Session is not ready");
			} else {
				HttpClient httpclient = getHttpClient();
				HttpPost httppost = getHttpPost();
				
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// The form keys come from the base constants, so the body reads
					// code=<code>&platform=android.
					nameValuePairs.add(new BasicNameValuePair(API_KEY_ONE_TIME_CODE, getOneTimeCode()));
					nameValuePairs.add(new BasicNameValuePair(API_KEY_PLATFORM, "android"));

					// Add your data
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					
					BaseResponse result = getMappedResponse(response, BaseResponse.class);
					
					if (result == null) {
						success = false;
					} else {
						if (result.message != null) {
							errorCode = result.rc;
							
							TLog.e(this, "No record data in responce: " + result.message);
							success = false;
						} else {
							success = true;
						}
					}
				} catch (Exception e) {
					// An exception leaves success at false and does not change errorCode.
					TLog.e(this, "Error while sending one time code: " + TLog.getStackTraceString(e));
				}
			}
		}
		
		return success;
	}
	
	@Override
	protected String getMethod() {
		// The path uses the user's remote id, so the mongo id and content type are ignored.
		return "users/"+model.auth.getUserRemoteId()+"/process-auth-code";
	}
	
	@Override
	public int getCommandActionType() {
		return 2;
	}

}
