/*
 * Marks an album or record, by mongo id, as published on the server with a form-encoded PUT to
 * <albums|records>/<mongo id>/published. run reports local success as true and the PUT result as
 * remote success. If the network check fails, it reports false for both and sets canBeDelayed. An
 * unready session, a refused connection or an unknown host also set canBeDelayed, while other
 * failures do not.
 */
package ru.cyvavo.together.commands.publish;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.enums.SharingTypes;
import ru.cyvavo.together.model.gson.BaseResponse;

public class MarkSharingItemPublished extends BasePublishCommand {

	public MarkSharingItemPublished(InternalData data, UploadCommandStatusCallback statuscallback) {
		super(data, statuscallback);
	}

	@Override
	public void run() {
		if (!isNetworkSuitable()) {
			// run skips super.run, so canBeDelayed is not reset first and is only ever set to true
			// in this class.
			canBeDelayed = true;
			
			completeExecution(false, false);
		} else {
			Boolean remoteSuccess = markPublished();
			
			completeExecution(true, remoteSuccess);
		}
	}

	private Boolean markPublished() {
		Boolean success = false;
		
		// A missing mongo id or content type fails without a request, because getMethod needs both
		// to build the path.
		if (getMongoId() == null || getMongoId().isEmpty()) {
			success = false;
		} else {
			if (getContentType() == null) {
				success = false;
			} else {
				if (getSessionId() != null && getSessionId().equals("emptySession")) {
					TLog.e(this, "Session is not ready");
					canBeDelayed = true;
					
					success = false;
				} else {
					HttpClient httpclient = getHttpClient();
					HttpPut request = getHttpPut();
					
					try {
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						
						// The service is the lowercased toString of SharingTypes.FOURSQUARE, and
						// share_state is a fixed number sent as a decimal string.
						nameValuePairs.add(new BasicNameValuePair("service", SharingTypes.FOURSQUARE.toString().toLowerCase()));
						nameValuePairs.add(new BasicNameValuePair("share_state", String.valueOf(16777216)));
						
						request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						
						HttpResponse response = httpclient.execute(request);
						
						BaseResponse result = getMappedResponse(response, BaseResponse.class);
						
						if (result == null) {
							success = false;
						} else {
							if (result.message != null) {
								// A message in the response means failure; errorCode is not
								// updated here.
								TLog.e(this, "Error making sharing item of type " + getContentType() + " published : " + result.message);
								success = false;
							} else {
								success = true;
							}
						}
					} catch (HttpHostConnectException cne) {
						TLog.e(this, "Error while marking record as published: " + cne.getMessage());
						canBeDelayed = true;
						
						success = false;
					} catch (UnknownHostException uhe) {
						TLog.e(this, "Error while marking record as published: " + uhe.getMessage());
						canBeDelayed = true;
						
						success = false;
					} catch (Exception e) {
						// Other exceptions leave success false without making the command
						// delayable.
						TLog.e(this, "Error while marking record as published: " + e.getMessage());
					}
				}
			}
		}
		
		return success;
		
	}

	@Override
	protected String getMethod() {
		// For example, content type SINGLE_ALBUM with mongo id "abc" gives "albums/abc/published".
		String urlModifcation = super.getMethod()+"/"+getMongoId()+"/published";
		
		return urlModifcation;
	}

	@Override
	public int getCommandActionType() {
		return 1;
	}
	
	@Override
	protected Boolean isNetworkSuitable() {
		return app.isNetworkSuiable();
	}
	
}
