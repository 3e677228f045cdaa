/*
 * Removes the current user's YouTube tokens on the server with a DELETE to users/<remote
 * id>/youtube-tokens. Local success is always reported as true. Remote success is true only when
 * the response maps and has no message. run does not call super.run, so canBeDelayed is neither
 * reset nor set here.
 */
package ru.cyvavo.together.commands.publish;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.gson.BaseResponse;

public class DeleteYouTubeTokens extends BasePublishCommand {

	public DeleteYouTubeTokens(InternalData data, UploadCommandStatusCallback statuscallback) {
		super(data, statuscallback);
	}

	@Override
	public void run() {
		if (!isNetworkSuitable()) {
			// With no suitable network, local success is still true and remote success is false.
			completeExecution(true, false);
		} else {
			boolean remoteSuccess = removeTokens();
			
			completeExecution(true, remoteSuccess);
		}
	}

	private boolean removeTokens() {
		boolean success = false;
		
		// An unready session fails without sending a request.
		if (getSessionId() != null && getSessionId().equals("emptySession")) {
			TLog.e(this, "Session is not ready");
			
			success = false;
		} else {
			HttpClient httpclient = getHttpClient();
			HttpDelete request = getHttpDelete();
			
			try {
				HttpResponse response = httpclient.execute(request);
				
				BaseResponse result = getMappedResponse(response, BaseResponse.class);
				
				// A null response or a response message gives false, and unlike the other publish
				// commands the rc is not kept in errorCode.
				if (result == null) {
					success = false;
				} else {
					if (result.message != null) {
						success = false;
					} else {
						success = true;
					}
				}
			} catch (Exception e) {
				// An exception leaves success at false.
				TLog.e(this, "Error while removing youtube tokens: " + TLog.getStackTraceString(e));
			}
		}
		
		return success;
	}

	@Override
	protected String getMethod() {
		// The path is built from the user's remote id, so the mongo id and content type are not
		// used here.
		return "users/"+model.auth.getUserRemoteId()+"/youtube-tokens";
	}
	
	@Override
	public int getCommandActionType() {
		return 4;
	}

}
