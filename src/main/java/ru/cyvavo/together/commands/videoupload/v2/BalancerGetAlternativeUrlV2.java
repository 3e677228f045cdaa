/*
 * Asks the balancer for a replacement upload host when some hosts have failed. It posts the
 * record's mongo id and the list of broken URLs as XML. On success the host lands in the shared
 * internal data as streamUrl and is marked valid in the streaming model. On any failure streamUrl
 * is cleared and an error code is set, and V2UploadVideoCommand's balancing step reads that code
 * to decide whether to retry, delay or stop.
 */
package ru.cyvavo.together.commands.videoupload.v2;

import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.utils.HTTPParser;

public class BalancerGetAlternativeUrlV2 extends V2BaseUploadVideoCommand {

    public BalancerGetAlternativeUrlV2(InternalData intData) {
        super(intData);
    }

    @Override
    public void run() {
        String cname = getInternalData().mongoId;
        // A null or empty mongo id ends the run before any network call. This is the only failure
        // path that leaves streamUrl as it was instead of clearing it.
        if (cname == null || cname.isEmpty()) {
            TLog.e(this, "Failed to get alternative url from balancer. MongoId is ", cname);
            getInternalData().setErrorCode("CLIENT_IO_ERROR");
            return;
        }
        String failed = model.streaming.getBrokenUrls();
        // A null broken list becomes an empty string, so the failed element is sent empty rather
        // than holding the text null.
        if (failed == null || failed.isEmpty()) {
            TLog.d(this, "No broken edges");
            failed = "";
        }

        HttpClient httpclient = getHttpClient();
        HttpPost httppost = getHttpPost(model.config.serverURL + "balancer/get");

        // For cname A and no broken URLs the body is
        // <broken><cname>A</cname><failed></failed></broken>.
        String body = "<broken><cname>" + cname + "</cname><failed>" + failed + "</failed></broken>";
        try {
            StringEntity entity = new StringEntity(body, "UTF-8");
            httppost.setEntity(entity);

            HttpResponse response = httpclient.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                String xmlBody = HTTPParser.parsePostResponse(response);
                Document balancerXmlBody = HTTPParser.getXMLDom(xmlBody);

                if(balancerXmlBody == null) {
                    TLog.e(this, "Balancer returned something bad:", xmlBody);
                    getInternalData().setErrorCode("BALANCER_SERVER_ERROR");
                    getInternalData().streamUrl = null;
                    return;
                }

                // A root element named restart becomes BALANCER_RESET_ERROR. balance() retries it
                // like a server error, and completeExecution shows no message for it because its
                // errorId is 0.
                if(balancerXmlBody.getFirstChild().getNodeName().equals("restart")){
                    TLog.d(this, "Balancer restarted:", xmlBody);
                    getInternalData().setErrorCode("BALANCER_RESET_ERROR");
                    getInternalData().streamUrl = null;
                    return;
                }

                String uploadHost = null;
                try {
                    // The host is the text of the root element's first child's first child. If any
                    // link in that chain is absent, a NullPointerException is thrown rather than a
                    // DOMException, and the generic catch below turns it into BALANCER_IO_ERROR.
                    uploadHost = balancerXmlBody.getFirstChild().getFirstChild().getFirstChild().getNodeValue();
                } catch (DOMException e) {
                    TLog.e(this, "Can't parse xml to get upload host", TLog.getStackTraceString(e));
                }

                // streamUrl is stored even when it is null. If the code is still NONE, balance()
                // then records BALANCER_SERVER_ERROR.
                getInternalData().streamUrl = uploadHost;

                if (uploadHost != null && !uploadHost.isEmpty()) {
                    model.streaming.setValidUrl(uploadHost);
                }
            } else {
                TLog.e(this, "Balancer returned status code:", statusCode);
                getInternalData().setErrorCode("BALANCER_SERVER_ERROR");
                getInternalData().streamUrl = null;
            }
        } catch (HttpHostConnectException e) {
            TLog.e(this, TLog.getStackTraceString(e));
            getInternalData().setErrorCode("NETWORK_PROBLEM");
            getInternalData().streamUrl = null;
        } catch (UnknownHostException e) {
            TLog.e(this, TLog.getStackTraceString(e));
            getInternalData().setErrorCode("NETWORK_PROBLEM");
            getInternalData().streamUrl = null;
        } catch (Exception e) {
            // Any other failure becomes BALANCER_IO_ERROR. When balance() next finds that code on
            // entry, it stops the upload without delay.
            TLog.e(this, TLog.getStackTraceString(e));
            getInternalData().setErrorCode("BALANCER_IO_ERROR");
            getInternalData().streamUrl = null;
        }
    }
}
