/*
 * Requests a fresh upload host with a GET to lb/upload, unless the upload data already holds a
 * non-empty stream URL. The returned host is stored in the upload data and marked valid in the
 * streaming model. A non-200 status, an unparsable reply or a network failure becomes an error
 * code. It overrides runInternal, so the base run() skips it when the upload state is ERROR.
 */
package ru.cyvavo.together.commands.videoupload;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.data.UploadRecordData;
import ru.cyvavo.together.utils.HTTPParser;

public class BalancerGetUploadURL extends BaseUploadVideoCommand {

    public BalancerGetUploadURL(UploadRecordData uploadData) {
        super(uploadData);
    }

    @Override
    protected void runInternal() {
        super.runInternal();

        // An existing URL is kept as is; no request is made and the error code is untouched.
        if (getUploadData().hlsStreamURL!=null && !getUploadData().hlsStreamURL.equals("")) {
            TLog.d(this, "Stream URL presented in uploadData skipping balancer request");
        return;
        }
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(model.config.serverURL + "lb/upload");
        try {
            TLog.d(this, "Starting balancer request...");
            HttpResponse response = httpclient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                String result = HTTPParser.parsePostResponse(response);
                Document xmlDoc = HTTPParser.getXMLDom(result);
                // A reply that does not parse into a document is treated as a server error.
                if (xmlDoc == null) {
                    TLog.e(this, "Balancer returned something bad:", result);
                    getUploadData().setErrorCode("BALANCER_SERVER_ERROR");
                } else {
                    // Reads the same nested text node as the alternative-URL request, e.g.
                    // <r><host>h</host></r> yields "h".
                    String uploadHost = xmlDoc.getFirstChild().getFirstChild().getFirstChild().getNodeValue(); // value of the first nested element
                    getUploadData().hlsStreamURL = uploadHost;
                    model.streaming.setValidUrl(uploadHost);
                    TLog.d(this, "Upload host is", uploadHost);
                }
            } else {
                TLog.e(this, "Balancer returned status code:", statusCode);
                getUploadData().setErrorCode("BALANCER_SERVER_ERROR");
            }
        } catch (ClientProtocolException e) {
            TLog.e(this, TLog.getStackTraceString(e));
            getUploadData().setErrorCode("BALANCER_CLIENT_PROTOCOL_ERROR");
        } catch (IOException e) {
            TLog.e(this, TLog.getStackTraceString(e));
            getUploadData().setErrorCode("BALANCER_CLIENT_PROTOCOL_ERROR");
        } finally {
            // Runs on every path, releasing the client's connections.
            httpclient.getConnectionManager().shutdown();
        }
    }

}
