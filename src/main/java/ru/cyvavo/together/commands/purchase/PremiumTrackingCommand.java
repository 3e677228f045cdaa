/*
 * Sends a single premium-feature tracking request and reports only its remote outcome. run() calls
 * the base setup, then track(), which checks the feature, network, session and user id in that
 * order before posting the form, and completeExecution() receives the local part as done.
 * canBeDelayed tells the caller whether a failure may be retried later: it is set true for an
 * unsuitable network, a session still at "emptySession", a missing user id and host or connection
 * errors, false for a missing feature, and left as it was for parse errors, error messages and
 * other exceptions.
 */
package ru.cyvavo.together.commands.purchase;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.PremiumData;
import ru.cyvavo.together.model.gson.BaseResponse;

/**
 * Reports to the server which premium feature the user tried: POST users/{userId}/premium-tracking
 * with the form field feature. Nothing is stored locally.
 */
public class PremiumTrackingCommand extends BaseUploadCommand {

    public PremiumTrackingCommand(InternalData internalData, UploadCommandStatusCallback callback) {
        super(internalData, callback);
    }

    @Override
    public void run() {
        super.run();
        boolean remoteSuccess = track();
        completeExecution(true, remoteSuccess);
    }

    private boolean track() {
        boolean success = false;
        // Data of any other type counts as having no feature.
        String feature = internalData instanceof PremiumData ? ((PremiumData) internalData).getFeature() : null;
        if (feature == null || feature.isEmpty()) {
            TLog.e(this, "No premium feature to track");
            // A retry would carry the same empty feature, so retrying cannot help.
            canBeDelayed = false;
        } else if (!isNetworkSuitable()) {
            canBeDelayed = true;
        } else if (getSessionId() != null && getSessionId().equals("emptySession")) {
            TLog.e(this, "Session is not ready");
            canBeDelayed = true;
        } else if (model.auth.getUserRemoteId() == null || model.auth.getUserRemoteId().isEmpty()) {
            TLog.d(this, "Can't find user remote id");
            canBeDelayed = true;
        } else {
            HttpClient httpclient = getHttpClient();
            HttpPost httpPost = getHttpPost();
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair(PremiumData.FIELD_FEATURE, feature));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response = httpclient.execute(httpPost);
                BaseResponse result = getMappedResponse(response, BaseResponse.class);
                if (result == null) {
                    TLog.e(this, "Can't parse response");
                } else if (result.message != null) {
                    TLog.e(this, "Error in responce: ", result.message);
                } else {
                    // success stays false on every other path, so track() returns true only for a
                    // parsed body without a message.
                    success = true;
                }
            } catch (HttpHostConnectException ex) {
                TLog.e(this, "Http HostConnection Error: " + TLog.getStackTraceString(ex));
                canBeDelayed = true;
            } catch (UnknownHostException ex) {
                TLog.e(this, "Unknown host: " + TLog.getStackTraceString(ex));
                canBeDelayed = true;
            } catch (Exception ex) {
                TLog.e(this, "Error: " + TLog.getStackTraceString(ex));
            }
        }
        return success;
    }

    @Override
    protected String getMethod() {
        // For remote id 42 the path is users/42/premium-tracking.
        return "users/" + model.auth.getUserRemoteId() + "/premium-tracking";
    }

    @Override
    public int getCommandDataType() {
        return 16;
    }

    @Override
    public int getCommandActionType() {
        return PremiumData.ACTION_TRACK_PREMIUM;
    }
}
