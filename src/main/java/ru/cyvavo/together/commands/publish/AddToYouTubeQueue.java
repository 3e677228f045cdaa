/*
 * Asks the server to queue an album or record, identified by its mongo id, for upload to YouTube,
 * using an empty form-encoded POST. run resets canBeDelayed through the base run. If the network
 * is unsuitable it reports false for both outcomes; otherwise it reports local success as true and
 * the POST result as remote success. A response message is treated as an error, and its rc is kept
 * in errorCode.
 */
package ru.cyvavo.together.commands.publish;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.gson.BaseResponse;

public class AddToYouTubeQueue extends BasePublishCommand {

	public AddToYouTubeQueue(InternalData data, UploadCommandStatusCallback statuscallback) {
		super(data, statuscallback);
	}

	@Override
	public void run() {
		// Because super.run clears canBeDelayed and nothing here sets it again, none of these
		// failures make the command delayable.
		super.run();
		
		if (!isNetworkSuitable()) {
			completeExecution(false, false);
		} else {
			Boolean remoteSuccess = addToQueue();
			
			completeExecution(true, remoteSuccess);
		}
	}

	private Boolean addToQueue() {
		Boolean success = false;
		
		if (getSessionId() != null && getSessionId().equals("emptySession")) {
			TLog.e(this, "Session is not ready");
			
			success = false;
		} else {
			// Without a mongo id the URL has no target, so the command fails without a request.
			if (getMongoId() == null || getMongoId().isEmpty()) {
				success = false;
			} else {
				HttpClient httpclient = getHttpClient();
				HttpPost httppost = getHttpPost();
			
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					// The body is empty because the URL alone names the item.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					
					BaseResponse result = getMappedResponse(response, BaseResponse.class);
					
					if (result == null) {
						success = false;
					} else {
						if (result.message != null) {
							errorCode = result.rc;
							
							TLog.e(this, "No record data in response: " + result.message);
							success = false;
						} else {
							success = true;
						}
					}
				} catch (Exception e) {
					// An exception leaves success at false, and errorCode is not changed.
					TLog.e(this, "Error while sending one time code: " + TLog.getStackTraceString(e));
				}
			}
		}
		
		return success;
	}

	@Override
	protected String getMethod() {
		// For example, content type SINGLE_RECORD with mongo id "abc" gives
		// "records/abc/upload/youtube".
		String urlModifcation = super.getMethod()+"/"+getMongoId()+"/upload/youtube";
		
		return urlModifcation;
	}

	@Override
	public int getCommandActionType() {
		return 3;
	}
	
}
