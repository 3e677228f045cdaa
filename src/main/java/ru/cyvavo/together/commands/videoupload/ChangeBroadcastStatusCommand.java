/*
 * Tells the stream server to switch a recording's broadcast status. It sends a GET to the record's
 * HLS stream URL plus "/change-status", with the status word and the record's mongoID as headers.
 * runInternal first runs the base step, then looks up the local record row, and stops early when
 * the row or its mongoID is missing. On HTTP 200 it updates the local row's status column through
 * the content resolver. On any other code it sets an error code on the upload data and runs a
 * report command that carries the request details. Transport exceptions set the same error code,
 * and the finally block shuts down the per-call HTTP client.
 */
package ru.cyvavo.together.commands.videoupload;

import android.content.ContentValues;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.data.ReportData;
import ru.cyvavo.together.commands.data.UploadRecordData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.utils.HTTPParser;

public class ChangeBroadcastStatusCommand extends BaseUploadVideoCommand{
    /**
     * Numeric status chosen by the caller; getStatusString turns 1 into "live", 2 into "vod" and
     * any other value into an empty header value.
     */
    private int status;

    public ChangeBroadcastStatusCommand(int status, UploadRecordData uploadData) {
        super(uploadData);
        this.status = status;
    }

    @Override
    protected void runInternal() {
        super.runInternal();
        ContentValues recordCv = findRecordData();
        // With no record row there is nothing to identify on the server, so the method returns
        // without logging or setting an error code.
        if (recordCv == null || recordCv.size() == 0) {
            return;
        }
        String mongoId = recordCv.getAsString("mongoID");
        // An absent or empty mongoID is logged and ends the command, again without an error code
        // on the upload data.
        if(mongoId == null || mongoId.isEmpty()){
            TLog.e(this, "Failed to change broadcast status. MongoId is ", mongoId);
            return;
        }
        // A new client is built on every run, carrying the device user agent and a UTF-8 content
        // charset, and it is shut down in the finally block.
        HttpParams params = new BasicHttpParams();
        params.setParameter("http.useragent", model.deviceInfo.getUserAgent());
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpClient httpclient = new DefaultHttpClient(params);

        HttpGet httpGet = new HttpGet(getUploadData().hlsStreamURL + "/change-status");
        try{
            httpGet.addHeader("X-STATUS", getStatusString());
            httpGet.addHeader("X-UNIQUE-ID", mongoId);

            HttpResponse response = httpclient.execute(httpGet);
            // The response body is read and logged before the status code is checked, so it is
            // consumed on both success and failure.
            String result = HTTPParser.parsePostResponse(response);
            TLog.d(this, "Status changed with result:", result);
            if(response.getStatusLine().getStatusCode() == 200){
                ContentValues cv = new ContentValues();
                // The local row is matched by mongoID, and its status column is set to 2.
                cv.put("status", 2);
                int updated = getContentResolver().update(Contract.RECORD_CONTENT_URI,
                        cv,
                        "mongoID=?",
                        new String[]{mongoId});
                // A count of 1 is logged as updated; any other count, such as 0 when no row has
                // that mongoID, is logged as not updated.
                TLog.d(this, "Status " + (updated == 1 ? "updated" : "wasn't updated") + " locally for ",
                        mongoId);
            } else {
                getUploadData().setErrorCode( "BALANCER_CLIENT_PROTOCOL_ERROR");
                // The report text collects the response code, the value of getMethod, the target
                // URL and both header values, so the failed request can be rebuilt from it.
                String message = "HTTP GET Response "+response.getStatusLine().getStatusCode()+"\n Method "+getMethod()+"\n Response "+getUploadData().hlsStreamURL + "/change-status" +
                        "\n Headers: status - "+getStatusString()+", uniqueId - "+mongoId;
                TLog.e(this, message);
                // The factory builds the report command from the ReportData and this command's
                // callback, and it is run right away.
                CommandsFactory.getInstance().getCommand(11,
                        3,
                        new ReportData(message),
                        callback).run();
            }
        } catch (ClientProtocolException e) {
            TLog.e(this, TLog.getStackTraceString(e));
            getUploadData().setErrorCode( "BALANCER_CLIENT_PROTOCOL_ERROR");
        } catch (IOException e) {
            TLog.e(this, TLog.getStackTraceString(e));
            getUploadData().setErrorCode( "BALANCER_CLIENT_PROTOCOL_ERROR");
        } catch (NullPointerException e) {
            TLog.e(this, TLog.getStackTraceString(e));
            getUploadData().setErrorCode( "BALANCER_CLIENT_PROTOCOL_ERROR");
        } finally {
            // Runs after success, an HTTP error or any caught exception, so the client's
            // connections are released on every path that reaches the request.
            httpclient.getConnectionManager().shutdown();
        }
    }

    private String getStatusString(){
        String result = "";
        switch (status){
            case 1:
                result = "live";
                break;
            case 2:
                result = "vod";
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public int getCommandDataType() {
        return 5;
    }

    @Override
    public int getCommandActionType() {
        return 0;
    }
}
