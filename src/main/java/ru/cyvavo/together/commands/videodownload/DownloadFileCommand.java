/*
 * Downloads a record's or album's MP4 from its URL into local storage and marks the matching
 * content-provider row as downloaded. run checks the row's block state, the network, the local id
 * and the URL, then calls download. download streams the bytes to disk while posting percent
 * progress, then hands the file to updateContent. The isKilled and intentionToDelay flags are
 * checked between steps. canBeDelayed is set to true for blocked runs and network failures, and to
 * intentionToDelay for killed ones, before completeExecution reports the result.
 */
package ru.cyvavo.together.commands.videodownload;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.apache.commons.io.IOUtils;
import org.apache.http.conn.HttpHostConnectException;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.utils.ConvertDataUtil;
import ru.cyvavo.together.utils.FileUtils;

public class DownloadFileCommand extends BaseDownloadMp4Command{
    /**
     * The last percent posted. It starts at 0, so an initial 0 is never posted.
     */
    private int previousProgress = 0;

    public DownloadFileCommand(InternalData internalDataData, UploadCommandStatusCallback statusCallback) {
        super(internalDataData, statusCallback);
    }

    @Override
    public void run() {
        // A blocked row completes at once with canBeDelayed set and no download attempted.
        if(checkDownloadIsBlocked()){
            TLog.d(this, "Downloading task is blocked");
            canBeDelayed = true;
            completeExecution(true, false);
        }else {
            TLog.d(this, "Run download command");
            if (!isNetworkSuitable()) {
                TLog.e(this,"Network is not suitable");
                completeExecution(false, false);
            } else if (getLocalId() == -1) {
                TLog.e(this,"Local Id is -1");
                completeExecution(false, false);
            }
            else if (getDownloadUrl() == null || (getDownloadUrl() != null && getDownloadUrl().isEmpty())) {
                TLog.e(this,"Can't find download link");
                completeExecution(false, false);
            } else {
                // Only a successful download and row update refreshes lastTimeRecordCut.
                boolean remoteSuccess = download();
                if(remoteSuccess){
                    model.importRecords.lastTimeRecordCut = Calendar.getInstance().getTimeInMillis();
                }
                completeExecution(true, remoteSuccess);
            }
        }
    }

    /**
     * Returns true only when the file was fully written without interruption and updateContent
     * updated exactly one row. Network-type failures set canBeDelayed to true, while other
     * exceptions leave it unchanged; both remove the partial file.
     */
    private boolean download() {
        boolean success = false;
        if(isKilled){
            TLog.d(this, "Handle interrupt with intention to delay:", intentionToDelay);
            canBeDelayed = intentionToDelay;
        } else {
            String localUrlToDownload = getLocalUrlToDownload();
            String downloadUrl = getDownloadUrl();
            TLog.d(this, "Start downloading from", downloadUrl, "to", localUrlToDownload);

            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(downloadUrl);
                // This first connection supplies only the content length. The bytes are read from
                // url.openStream(), which opens a second connection.
                URLConnection conection = url.openConnection();
                conection.connect();
                if (isKilled) {
                    TLog.d(this, "Handle interrupt with intention to delay:", intentionToDelay);
                    canBeDelayed = intentionToDelay;
                    return success;
                }
                // This is -1 when the server sends no length, which turns off progress posting
                // below.
                int lenghtOfFile = conection.getContentLength();
                input = new BufferedInputStream(url.openStream(), 8192);
                output = new FileOutputStream(localUrlToDownload);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // A kill stops the loop, and the partial file is removed below after the
                    // streams close.
                    if (isKilled) {
                        TLog.d(this, "Handle interrupt with intention to delay:", intentionToDelay);
                        break;
                    }
                    total += count;
                    // A zero or unknown (negative) length skips progress. For example, 512000 of
                    // 2048000 bytes gives 25.
                    if (lenghtOfFile > 0) {
                        publishProgress((int)((total * 100) / lenghtOfFile));
                    }
                    output.write(data, 0, count);
                }
                // The streams are closed before the kill check so the file can be removed. The
                // quiet closes in the finally block cover the paths that throw before this point.
                output.flush();
                output.close();
                input.close();
                if (isKilled) {
                    TLog.d(this, "Handle interrupt with intention to delay:", intentionToDelay);
                    removeFile(localUrlToDownload);
                    canBeDelayed = intentionToDelay;
                    return false;
                }
            } catch (HttpHostConnectException e) {
                TLog.e(this, "Error while downloading file ", TLog.getStackTraceString(e));
                removeFile(localUrlToDownload);
                canBeDelayed = true;
                return success;
            } catch (UnknownHostException e) {
                TLog.e(this, "Error while downloading file ", TLog.getStackTraceString(e));
                removeFile(localUrlToDownload);
                canBeDelayed = true;
                return success;
            } catch (SocketTimeoutException e) {
                TLog.e(this, "Error while downloading file ", TLog.getStackTraceString(e));
                removeFile(localUrlToDownload);
                canBeDelayed = true;
                return success;
            } catch (SocketException e) {
                TLog.e(this, "Error while downloading file ", TLog.getStackTraceString(e));
                removeFile(localUrlToDownload);
                canBeDelayed = true;
                return success;
            } catch (Exception e) {
                removeFile(localUrlToDownload);
                TLog.e(this, "Error while downloading file ", TLog.getStackTraceString(e));
                return success;
            } finally {
                IOUtils.closeQuietly(input);
                IOUtils.closeQuietly(output);
            }
            TLog.d(this, "File has been successfully downloaded!");
            // The returned success comes from updateContent, so a good download whose row update
            // fails still returns false.
            success = updateContent(localUrlToDownload);
        }
        return success;
    }

    /**
     * Type 1 goes to the together dir with a record_2gzr name, and any other type to the albums
     * dir with album_2gzr. The id is appended before getFileName2Gzr is applied, giving for
     * example record_2gzr7 for id 7.
     */
    private String getLocalUrlToDownload() {
        String localUrlToDownload = getContentType() == 1 ?
                FileUtils.getTogetherDir() +
                        FileUtils.getFileName2Gzr("record_2gzr" + getLocalId()) +
                        ".mp4" :
                FileUtils.getAlbumsDir() +
                        FileUtils.getFileName2Gzr("album_2gzr" + getLocalId()) +
                        ".mp4";
        return localUrlToDownload;
    }

    private void removeFile(String localUrl) {
        boolean fileRemoved = FileUtils.deleteFile(localUrl, true);
        if (fileRemoved) {
            TLog.d(this, "The downloaded file", localUrl, "was successfully removed");
        }
    }

    /**
     * Requires a non-empty path to an existing file. It then asks the media scanner to index the
     * file and sets the row's downloadState to 4, along with the local path.
     */
    private boolean updateContent(String downloadedUrl) {
        boolean success = false;
        if(isKilled){
            TLog.d(this, "Handle interrupt with intention to delay:", intentionToDelay);
            canBeDelayed = intentionToDelay;
        } else {
            if (!(downloadedUrl == null || downloadedUrl.isEmpty()) && FileUtils.checkFileExist(downloadedUrl)) {
                app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                        .fromFile(new File(downloadedUrl))));
                ContentValues cv = new ContentValues();
                int updated;
                if (getContentType() == 1) {
                    cv.put("localDeviceVideoPath", downloadedUrl);
                    cv.put("downloadState", 4);
                    // Rows are matched by id. Success below needs exactly one updated row, while
                    // the controller gets onFinish whatever the count.
                    updated = getContentResolver().update(Contract.RECORD_CONTENT_URI, cv,
                            "recordID" + "=?", new String[]{
                                    String.valueOf(getLocalId()) });
                    app.downloadingController.onFinish(getLocalId());
                } else {
                    cv.put("videoUrl", downloadedUrl);
                    cv.put("downloadState", 4);
                    // processedTime is scaled by 1000 and truncated before conversion, so 12.5
                    // becomes 12500.
                    cv.put("downloaded", ConvertDataUtil.convertServersideDate(((long)(getProcessedTime() * 1000))));
                    updated = getContentResolver().update(Contract.ALBUM_CONTENT_URI, cv,
                            "albumID" + "=?", new String[]{
                                    String.valueOf(getLocalId()) });
                    app.downloadingAlbumsController.onFinish(getLocalId());
                }
                // Resets progress to 0, which is posted only if a non-zero percent was posted
                // earlier.
                publishProgress(0);
                if (updated == 1) {
                    success = true;
                }
            }else {
                TLog.e(this, "Can't find the downloaded file");
            }
        }
        return success;
    }
    /**
     * Drops repeats, so the sequence 25, 25, 26 posts only 25 and 26. Type 1 goes to the record
     * controller and anything else to the album controller.
     */
    private void publishProgress(int progress) {
        if(previousProgress != progress) {
            previousProgress = progress;
            if (getContentType() == 1) {
                TLog.d(this, "Download progress for record ", getLocalId(), "is", progress);
                app.downloadingController.postProgress(getLocalId(), progress);
            } else {
                TLog.d(this, "Download progress for album ", getLocalId(), "is", progress);
                app.downloadingAlbumsController.postProgress(getLocalId(), progress);
            }
        }
    }

    @Override
    public int getCommandActionType() {
        return 1;
    }

    // Download state 5 marks an interrupted download
    private boolean checkDownloadIsBlocked(){
        // Type 2 reads the album row and any other type the record row, while the download paths
        // treat only type 1 as a record. A missing row or a null downloadState counts as not
        // blocked.
        ContentValues cv = new ContentValues();
        if (getContentType() == 2) {
            Cursor c = getContentResolver().query(
                    ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, getLocalId()),
                    null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                }
                c.close();
            }
            Integer downloadState = cv.getAsInteger("downloadState");
            if(downloadState != null){
                return downloadState == 5;
            }
        } else {
            Cursor c = getContentResolver().query(
                    ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, getLocalId()),
                    null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                }
                c.close();
            }
            Integer downloadState = cv.getAsInteger("downloadState");
            if(downloadState != null){
                return downloadState == 5;
            }
        }
        return false;
    }

}
