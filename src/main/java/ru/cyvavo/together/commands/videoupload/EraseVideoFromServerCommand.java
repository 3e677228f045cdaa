/*
 * Asks the stream server to delete a recording. On success it resets the in-memory upload state so
 * that every chunk counts as not uploaded. The flow first runs the base runInternal and looks up
 * the record row. It then checks mongoID and sends a GET to hlsStreamURL plus "/erase" with the
 * session id and the mongoID as headers. Both 200 and 404 count as success, because 404 means the
 * record is already gone. Each failure kind maps to its own error code on the upload data, and the
 * client is shut down in finally.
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
import ru.cyvavo.together.commands.data.ChunkData;
import ru.cyvavo.together.commands.data.UploadRecordData;
import ru.cyvavo.together.utils.HTTPParser;

public class EraseVideoFromServerCommand extends BaseUploadVideoCommand{

    public EraseVideoFromServerCommand(UploadRecordData uploadData) {
        super(uploadData);
    }

    @Override
    protected void runInternal() {
        super.runInternal();
        ContentValues recordCv = findRecordData();
        // A missing row returns silently, while a missing mongoID below sets ERASE_VIDEO_IO_ERROR.
        if (recordCv == null || recordCv.size() == 0) {
            return;
        }
        String mongoId = recordCv.getAsString("mongoID");
        if(mongoId == null || mongoId.isEmpty()){
            TLog.e(this, "Failed to erase video. MongoId is ", mongoId);
            getUploadData().setErrorCode( "ERASE_VIDEO_IO_ERROR");
            return;
        }
        TLog.d(this, "Erasing video", mongoId, "from server");
        HttpParams params = new BasicHttpParams();
        params.setParameter("http.useragent", model.deviceInfo.getUserAgent());
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        HttpClient httpclient = new DefaultHttpClient(params);
        try {
            HttpGet httpGet = new HttpGet(getUploadData().hlsStreamURL + "/erase");

            // Unlike the status-change request, erasing also sends the current session id from
            // model.auth.
            httpGet.addHeader("X-SESSION-ID", model.auth.getSessionId());
            httpGet.addHeader("X-UNIQUE-ID", mongoId);
            HttpResponse response = httpclient.execute(httpGet);

            int responseStatus = response.getStatusLine().getStatusCode();
            // Any other status, including other 2xx codes, is treated as a server error and leaves
            // the chunk flags untouched.
            if(responseStatus == 200 || responseStatus==404){
                // 404: record already deleted
                String result = HTTPParser.parsePostResponse(response);
                TLog.d(this, "Erase success with result:", result, ", statusCode:", responseStatus);
                // Chunk flags are cleared only after the server confirms, so code that reads the
                // uploaded flag sees every chunk as pending again.
                makeAllChunksNotUploaded();
            }else {
                TLog.e(this, "Error erasing video on server. Status code:", responseStatus);
                getUploadData().setErrorCode( "ERASE_VIDEO_SERVER_ERROR");
            }
        }
        catch (ClientProtocolException e)
        {
            TLog.e(this, TLog.getStackTraceString(e));
            getUploadData().setErrorCode( "ERASE_VIDEO_CLIENT_PROTOCOL_ERROR");
        } catch (IOException e) {
            TLog.e(this, TLog.getStackTraceString(e));
            getUploadData().setErrorCode( "ERASE_VIDEO_IO_ERROR");
        } catch (NullPointerException e) {
            TLog.e(this, TLog.getStackTraceString(e));
            getUploadData().setErrorCode( "ERASE_VIDEO_XML_PARSE_ERROR");
        } catch (IllegalArgumentException e) {
            TLog.e(this, TLog.getStackTraceString(e));
            getUploadData().setErrorCode( "ERASE_VIDEO_UNKNOWN_HOST");
       } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Does nothing for a null or empty chunk list; otherwise it changes the shared ChunkData
     * objects in place, so every holder of this upload data sees the reset.
     */
    private void makeAllChunksNotUploaded(){
        TLog.d(this, "Set all chunks to not uploaded");
        if(getUploadData().chunks != null && getUploadData().chunks.size()!=0){
            for(ChunkData chunk:getUploadData().chunks){
               chunk.uploaded = false;
            }
        }
    }
}
