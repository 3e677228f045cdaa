/*
 * Gets an upload host from the balancer with a plain GET and stores it in the shared internal
 * data. On status 200 the XML reply is parsed and its nested text node becomes streamUrl, and a
 * non-empty host is recorded as valid in the streaming model. Every failure clears streamUrl and
 * sets an error code for the caller's balancing step. Unlike the alternative request, it sends no
 * body and has no restart check.
 */
package ru.cyvavo.together.commands.videoupload.v2;

import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.utils.HTTPParser;

public class BalancerGetUrlV2 extends V2BaseUploadVideoCommand {
    public BalancerGetUrlV2(InternalData intData) {
        super(intData);
    }

    @Override
    public void run() {
        TLog.d(this, "Start balancer request");

        HttpClient httpclient = getHttpClient();
        // The URL comes from getMethod(), so the endpoint changes only there.
        HttpGet httpget = createHttpGet(getMethod());
        try {
            HttpResponse response = httpclient.execute(httpget);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                String xmlBody = HTTPParser.parsePostResponse(response);
                Document balancerXmlBody = HTTPParser.getXMLDom(xmlBody);

                // A null document from HTTPParser counts as a bad reply from the server, not as an
                // I/O error.
                if(balancerXmlBody == null) {
                    TLog.e(this, "Balancer returned something bad:", xmlBody);
                    getInternalData().setErrorCode("BALANCER_SERVER_ERROR");
                    getInternalData().streamUrl = null;
                    return;
                }

                String uploadHost = null;
                try {
                    // The host is read as root element, then its first child, then that child's
                    // first text node. A missing node throws NullPointerException, which ends up
                    // as BALANCER_IO_ERROR.
                    uploadHost = balancerXmlBody.getFirstChild().getFirstChild().getFirstChild().getNodeValue();
                } catch (DOMException e) {
                    TLog.e(this, "Can't parse xml to get upload host", TLog.getStackTraceString(e));
                }

                // streamUrl is stored even when it is null. With error code NONE, balance() turns
                // that into BALANCER_SERVER_ERROR and delays the command.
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
            // Connection refusal and DNS failure map to NETWORK_PROBLEM, which
            // V2UploadVideoCommand.run() clears when the network becomes suitable.
            TLog.e(this, TLog.getStackTraceString(e));
            getInternalData().setErrorCode("NETWORK_PROBLEM");
            getInternalData().streamUrl = null;
        } catch (UnknownHostException e) {
            TLog.e(this, TLog.getStackTraceString(e));
            getInternalData().setErrorCode("NETWORK_PROBLEM");
            getInternalData().streamUrl = null;
        } catch (Exception e) {
            // Every other exception maps to BALANCER_IO_ERROR. balance() treats it as final on its
            // next entry.
            TLog.e(this, TLog.getStackTraceString(e));
            getInternalData().setErrorCode("BALANCER_IO_ERROR");
            getInternalData().streamUrl = null;
        }
    }

    @Override
    protected String getMethod() {
        // The endpoint is balancer/upload, appended directly to the configured server URL, so
        // serverURL must end with a separator.
        return model.config.serverURL + "balancer/upload";
    }
}
