/*
 * Reports a server-side error text to the backend as a crash entry. sendHttpError requires
 * network, a non-null message from ReportData and a session id other than "emptySession". It then
 * POSTs the message to crash-info with a fixed subject and app, device, language, uid and info
 * fields, using the base class keys. Success needs a mapped response without a message, and that
 * flag goes to completeExecution as the remote result. canBeDelayed marks failures caused by
 * missing network, session state or connection problems.
 */
package ru.cyvavo.together.commands.report;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.gson.BaseResponse;

/**
 * Команда для репорта об ошибке с сервера (не сетевой)
 */
public class SendHTTPErrorCommand extends BaseSendReportCommand {
    public SendHTTPErrorCommand(InternalData data, UploadCommandStatusCallback callback) {
        super(data, callback);
    }

    @Override
    public void run() {
        boolean remoteSuccess = sendHttpError();
        completeExecution(true, remoteSuccess);
    }

    private boolean sendHttpError() {
        Boolean success = false;

        if (!isNetworkSuitable()) {
            canBeDelayed = true;
        }
        else {
            TLog.d(this, "Start sending HTTP error");
            // Only null is rejected; an empty message is still sent. A null message returns false
            // with canBeDelayed unchanged.
            if (getMessage() == null) {
                // пустое сообщение, ничего не делаем
            }
            else {
                // есть текст сообщения
                if(getSessionId()!= null && getSessionId().equals("emptySession")){
                    TLog.e(this, "Session is not ready");
                    canBeDelayed = true;
                }
                else {

                    // Нужно уведомить сервер, чрез репорт с определенно задаваемыми полями
                    HttpClient httpclient = getHttpClient();
                    HttpPost httpPost = getHttpPost();

                    try {
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        // getMessage reads reportData again, so it yields the value checked above
                        // as long as reportData is unchanged.
                        nameValuePairs.add(new BasicNameValuePair(KEY_CRASH, getMessage() ));
                        nameValuePairs.add(new BasicNameValuePair(KEY_SUBJECT, "Android Together HTTP Error"));
                        nameValuePairs.add(new BasicNameValuePair(KEY_APP_NAME, model.config.togetherAppName));
                        nameValuePairs.add(new BasicNameValuePair(KEY_APP_VERSION, model.deviceInfo.getAppVersion()));
                        nameValuePairs.add(new BasicNameValuePair(KEY_OS_VERSION, model.deviceInfo.androidVersion));
                        nameValuePairs.add(new BasicNameValuePair(KEY_DEVICE, model.deviceInfo.brand + " " + model.deviceInfo.deviceName));
                        // Lowercase ISO language code of the default locale, e.g. "ru" for a
                        // Russian locale.
                        nameValuePairs.add(new BasicNameValuePair(KEY_LANG, Locale.getDefault().getLanguage()));
                        nameValuePairs.add(new BasicNameValuePair(KEY_UDID, TogetherApplication.getInstance().getUid()));
                        nameValuePairs.add(new BasicNameValuePair(KEY_INFO, model.deviceInfo.getInfoString()));

                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                        HttpResponse response = httpclient.execute(httpPost);
                        BaseResponse result = getMappedResponse(response, BaseResponse.class);
                        // A null mapping or a response with a message leave success false.
                        if (result == null) {
                            //ошибка парсинга ответа
                        } else if (result.message != null) {
                            TLog.e(this, "Error in responce: ", result.message);
                            //логическая ошибка
                        } else {
                            success =  true;
                        }
                    } catch (HttpHostConnectException ex) {
                        // Only the exception message is logged, not the stack trace; connection
                        // and host failures are delayable.
                        TLog.e(this, "sendHTTPError :: Http HostConnection Error: " + ex.getMessage());
                        canBeDelayed = true;
                    } catch (UnknownHostException ex) {
                        TLog.e(this, "sendHTTPError :: Error when send feedback: " + ex.getMessage());
                        canBeDelayed = true;
                    } catch (Exception ex) {
                        // Any other exception returns false without touching canBeDelayed.
                        TLog.e(this, "sendHTTPError :: Error: " + ex.getMessage());
                    }

                }
            }
        }

        return success;
    }

    @Override
    public int getCommandActionType() {
        // Action code; the other commands here use 5, 4 and 2.
        return 3;
    }

    @Override
    protected String getMethod() {
        // Fixed relative method with no user id in the path, unlike the user-scoped commands.
        return "crash-info";
    }
}
