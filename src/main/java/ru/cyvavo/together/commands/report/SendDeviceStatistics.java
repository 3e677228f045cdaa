/*
 * Uploads device and app statistics for the signed-in user. send checks for network, a non-empty
 * user remote id and a session id other than the "emptySession" marker. It then PUTs a form of OS,
 * app version, device name, connection type, OS version and debug flag to users/{remote
 * id}/stats-data. Each of these checks sets canBeDelayed true when it fails. The result reaches
 * completeExecution as the second flag.
 */
package ru.cyvavo.together.commands.report;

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
import org.apache.http.protocol.HTTP;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.gson.BaseResponse;

public class SendDeviceStatistics extends BaseSendReportCommand {

    public SendDeviceStatistics(InternalData data, UploadCommandStatusCallback callback) {
        super(data, callback);
    }

    @Override
    public void run() {
        boolean remoteSuccess = send();
        completeExecution(true, remoteSuccess);
    }

    private boolean send() {
        Boolean success = false;

        if (!isNetworkSuitable()) {
            canBeDelayed = true;
        } else {
            TLog.d(this, "Start sending device statistics");
            // A null or empty remote id is treated as delayable here, whereas InvalidateGcmCommand
            // sets canBeDelayed false in the same case.
            if (getUserMongoId() == null || getUserMongoId().isEmpty()){
                canBeDelayed = true;
            } else {
                // A null session id passes this check and the request is sent; only the exact
                // string "emptySession" holds the upload back.
                if (getSessionId()!= null && getSessionId().equals("emptySession")){
                    TLog.e(this, "Session is not ready");
                    canBeDelayed = true;
                } else {
                    HttpClient httpclient = getHttpClient();
                    HttpPut httpPut = getHttpPut();

                    try {
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("os", "Android"));
                        nameValuePairs.add(new BasicNameValuePair("version", model.deviceInfo.getAppVersion()));
                        // Brand and model are joined by one space, e.g. brand "B" and name "N"
                        // give "B N".
                        nameValuePairs.add(new BasicNameValuePair("device", model.deviceInfo.brand+" "+model.deviceInfo.deviceName));
                        // Any connection that is not WiFi is reported as "3G".
                        nameValuePairs.add(new BasicNameValuePair("connection_type", app.getIsNetworkWifi()?"WiFi":"3G"));
                        nameValuePairs.add(new BasicNameValuePair("os_version", model.deviceInfo.androidVersion));
                        nameValuePairs.add(new BasicNameValuePair("debug_mode", String.valueOf(model.deviceInfo.isDebugMode)));
                        httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                        HttpResponse response = httpclient.execute(httpPut);
                        BaseResponse result = getMappedResponse(response, BaseResponse.class);
                        // A null mapping or a response with a message both leave success false;
                        // only a message-free response counts.
                        if (result == null) {
                            //ошибка парсинга ответа
                        } else if (result.message != null) {
                            TLog.e(this, "Error in responce: ", result.message);
                            //логическая ошибка
                        } else {
                            success =  true;
                        }
                    } catch (HttpHostConnectException ex) {
                        TLog.e(this, "Http HostConnection Error: " + TLog.getStackTraceString(ex));
                        // Connection and host failures are delayable; other exceptions return
                        // false without changing canBeDelayed.
                        canBeDelayed = true;
                    } catch (UnknownHostException ex) {
                        TLog.e(this, "Error when send feedback: " + TLog.getStackTraceString(ex));
                        canBeDelayed = true;
                    } catch (Exception ex) {
                        TLog.e(this, "Error: " + TLog.getStackTraceString(ex));
                    }
                }
            }
        }

        return success;
    }

    /**
     * Reads the auth remote id on every call, so getMethod builds the URL from the id current at
     * request time.
     */
    private String getUserMongoId() {
        return model.auth.getUserRemoteId();
    }

    @Override
    public int getCommandActionType() {
        // Action code; differs from the 5, 3 and 2 used by the other commands here.
        return 4;
    }

    @Override
    protected String getMethod() {
        // E.g. id "abc" gives users/abc/stats-data.
        return "users/" + getUserMongoId() + "/stats-data";
    }
}
