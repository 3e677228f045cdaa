/*
 * Registers the device for push messages and reports the token to the server. run calls
 * invalidate, which checks for network, Play Services availability and a non-empty user remote id,
 * in that order. It then obtains a registration id and PUTs it with the Android device id to
 * users/{remote id}/push-tokens. The id is stored in config only after the server answers without
 * a message. The boolean outcome goes to completeExecution as the second argument, and
 * canBeDelayed records whether a failure came from network conditions.
 */
package ru.cyvavo.together.commands.report;

import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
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

public class InvalidateGcmCommand extends BaseSendReportCommand {
    /**
     * Sender identifier handed to GoogleCloudMessaging.register; the returned token is tied to it.
     */
    private static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

    @Override
    public int getCommandActionType() {
        // Action code for this command; the sibling commands in this package return 4, 3 and 2.
        return 5;
    }

    private GoogleCloudMessaging gcm;

    public InvalidateGcmCommand(InternalData data, UploadCommandStatusCallback callback) {
        super(data, callback);
    }

    @Override
    public void run() {
        // The first flag is always true; only the remote outcome varies.
        boolean remoteSuccess = invalidate();
        completeExecution(true, remoteSuccess);
    }

    private boolean invalidate() {
        boolean success = false;
        //проверяем доступность gcm
        if (!isNetworkSuitable()) {//отсутствует интернет - ничего не делаем
            canBeDelayed = true;
        } else if (!checkPlayServices()) {//нет GCM - пока ничего не делаем
            // Missing Play Services, like a missing remote id below, sets canBeDelayed false and
            // returns false; only lack of network is flagged delayable at this stage.
            canBeDelayed = false;
        } else if (model.auth.getUserRemoteId() == null || model.auth.getUserRemoteId().isEmpty()) {//нет страницы - пока ничего не делаем
            TLog.d(this, "Can't find user remote id");
            canBeDelayed = false;
        } else {//получаем токен и вызываем метод регистрации
            gcm = GoogleCloudMessaging.getInstance(app.getApplicationContext());
            String regId = null;
            try {
                // register does blocking network I/O, so this command must run off the main
                // thread; an IOException is logged and leaves regId null.
                regId = gcm.register(PROJECT_NUMBER);
            } catch (IOException ex) {
                TLog.e(this, "Can't register GCM", TLog.getStackTraceString(ex));
            }

            // A null or empty token ends the attempt with false before any request is built.
            if (regId == null || regId.isEmpty()) {
                canBeDelayed = false;
                return false;
            }

            // Нужно уведомить сервер, чрез репорт с определенно задаваемыми полями
            HttpClient httpclient = getHttpClient();
            HttpPut httpPut = getHttpPut();

            try {
                // ANDROID_ID from secure settings identifies the device alongside the token in the
                // form body.
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("service", "gcm"));
                nameValuePairs.add(new BasicNameValuePair("token", regId));
                nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
                httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response = httpclient.execute(httpPut);
                BaseResponse result = getMappedResponse(response, BaseResponse.class);
                // An unmappable body (null) and a body carrying a message both leave success
                // false; only a response whose message is null counts as success.
                if (result == null) {
                    //ошибка парсинга ответа
                } else if (result.message != null) {
                    TLog.e(this, "Error in responce: ", result.message);
                    //логическая ошибка
                } else {
                    success = true;
                }
            } catch (HttpHostConnectException ex) {
                TLog.e(this, "Http HostConnection Error: " + TLog.getStackTraceString(ex));
                // Connection refusal and an unresolved host mark the failure delayable; any other
                // exception leaves canBeDelayed as it was.
                canBeDelayed = true;
            } catch (UnknownHostException ex) {
                TLog.e(this, "Error when send feedback: " + TLog.getStackTraceString(ex));
                canBeDelayed = true;
            } catch (Exception ex) {
                TLog.e(this, "Error: " + TLog.getStackTraceString(ex));
            }

            if (success) {
                // The token is saved only after the server accepts it, so a failed upload leaves
                // the previous registration id in config.
                model.config.setRegistrationId(regId, true);
            }
        }

        return success;
    }

    private boolean checkPlayServices() {
        int errCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(app.getApplicationContext());
        return errCode == ConnectionResult.SUCCESS;
    }

    @Override
    protected String getMethod() {
        // Built from the current remote id, e.g. id "abc" gives users/abc/push-tokens; invalidate
        // has already rejected a null or empty id.
        return "users/" + model.auth.getUserRemoteId() + "/push-tokens";
    }
}
