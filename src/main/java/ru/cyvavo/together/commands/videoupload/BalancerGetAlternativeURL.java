/*
 * Asks the load balancer for a replacement upload host after failures. It reads the record's
 * mongoID and the streaming model's broken URLs, posts them as XML to lb/get, and reads the reply.
 * A root element named restart marks the upload for a hard restart; any other reply supplies a
 * host that is stored in the upload data and marked valid. Failures become error codes on the
 * shared upload data rather than exceptions. It overrides run() directly, so the base class's
 * ERROR-state check does not apply.
 */
package ru.cyvavo.together.commands.videoupload;

import android.content.ContentValues;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.data.UploadRecordData;
import ru.cyvavo.together.utils.HTTPParser;

public class BalancerGetAlternativeURL extends BaseUploadVideoCommand {

	public BalancerGetAlternativeURL(UploadRecordData uploadData) {
		super(uploadData);
	}
	
	@Override
	public void run() {
		
		ContentValues recordCv = findRecordData();
		 
		// A missing record ends the command silently here; findRecordData has already logged it.
		if (recordCv==null || recordCv.size()==0)
			return;

		// if this record hasn't defined identificator info don't send it to balancer
		String mongoId = recordCv.getAsString("mongoID");
		if (mongoId==null || mongoId.isEmpty()) {
			TLog.e(this, "Failed to get alternative url from balancer. MongoId is ",mongoId);
			return;
		}

		String brokenEdges = model.streaming.getBrokenUrls();
		if (brokenEdges==null || brokenEdges.isEmpty()) {
			TLog.d(this,"No broken edges. Skip operation");
			// The request is still sent, with an empty failed element.
			brokenEdges="";
		}
		TLog.d(this, "Starting balancer request...");
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(model.config.serverURL + "lb/get");
		try {
			// Body shape: <broken><cname>mongoID</cname><failed>broken URLs</failed></broken>.
			String data = "<broken><cname>"+mongoId+"</cname><failed>"+ brokenEdges +"</failed></broken>";
			httpPost.setEntity(new StringEntity(data, "UTF-8"));
			TLog.d(this, "Sending request to" ,httpPost.getURI().toString(),"\n data:\n",data);
			HttpResponse response = httpclient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = HTTPParser.parsePostResponse(response);				
				Document xmlDoc = HTTPParser.getXMLDom(result);
				// Only the root element's name is checked; a restart reply sets
				// BALANCER_RESET_ERROR and leaves hlsStreamURL unchanged.
				if (xmlDoc.getFirstChild().getNodeName().equals("restart")) { // if needed hard restart uploading
					getUploadData().setErrorCode("BALANCER_RESET_ERROR");
				}
				else { // get alternative URL
					// Takes the text of the root's first child's first child, e.g.
					// <r><host>h</host></r> yields "h".
					String uploadHost = xmlDoc.getFirstChild().getFirstChild().getFirstChild().getNodeValue(); // value of the first nested element
					getUploadData().hlsStreamURL = uploadHost;
					// Only the two codes tied to a balancer reset or a failed chunk are cleared;
					// any other code stays.
					if (getUploadData().getErrorCode().equals("BALANCER_RESET_ERROR") ||
							getUploadData().getErrorCode().equals("SEND_CHUNK_ERROR")){
						getUploadData().setErrorCode("NONE");
					}
					model.streaming.setValidUrl(uploadHost);
					
					TLog.d(this, "Alternative URL result:\n", result);
				}				
			}
			else {
				TLog.e(this, "Balancer returned status code:", response.getStatusLine().getStatusCode());
				getUploadData().setErrorCode("BALANCER_SERVER_ERROR");
			}			
		} catch (ClientProtocolException e) {
			TLog.e(this, TLog.getStackTraceString(e));
			getUploadData().setErrorCode("BALANCER_CLIENT_PROTOCOL_ERROR");
		} catch (IOException e) {
			TLog.e(this, TLog.getStackTraceString(e));
			getUploadData().setErrorCode("BALANCER_CLIENT_PROTOCOL_ERROR");
		} catch (NullPointerException e) {
            TLog.e(this, TLog.getStackTraceString(e));
            getUploadData().setErrorCode("BALANCER_CLIENT_PROTOCOL_ERROR");
        } finally {
            // Runs on every path, releasing the client's connections.
            httpclient.getConnectionManager().shutdown();
        }
	}
}
