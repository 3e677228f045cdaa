/*
 * Saves a record's preview bitmap under "/together/snapshot" and uploads it as a multipart "file"
 * part to a path ending in "/<mongoId>/snapshot". The data constructor already writes the bitmap
 * and keeps its path as the local snapshot url. run re-checks that step and then uploads. The
 * upload re-encodes the stored image into a temporary file and posts it. If the server returns a
 * url, that url is written to the record's snapshotImageURL and the local snapshot is deleted.
 * Local and remote results both go to completeExecution.
 */
package ru.cyvavo.together.commands.record;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.GetUrlResponse;
import ru.cyvavo.together.utils.FileUtils;
import ru.cyvavo.together.utils.bimap.BitmapUtils;

public class UploadPreviewCommand extends BaseRecordCommand {
    /**
     * Relative path of the re-encoded upload copy, set by createFileBody and used by
     * deleteTempSnapshot.
     */
    private String tempSnapshotName;

    public UploadPreviewCommand() {
    }

    public UploadPreviewCommand(InternalData data, UploadCommandStatusCallback statusCallback) {
        super(data, statusCallback);
        // Storing here sets the local snapshot url before run. If storing fails, the url stays
        // unset and checkBitmapIsStored tries again.
        storeBitmap();
    }

    @Override
    public void run() {
        super.run();

        Boolean localSuccess = checkBitmapIsStored();
        Boolean remoteSuccess = uploadPreviewRemote();

        completeExecution(localSuccess, remoteSuccess);
    }

    private Boolean checkBitmapIsStored(){
        // True if a snapshot path is already set. Otherwise it stores the bitmap if there is one,
        // and returns false if there is none.
        return (getLocalSnapshotUrl() != null && !getLocalSnapshotUrl().isEmpty()) ? true :
                (getBitmap() != null) ?
                        storeBitmap() : false;
    }

    private Boolean storeBitmap(){
        Boolean result = true;

        String localPath = BitmapUtils.storeBitmap(getBitmap(), getBaseSnapshotPath());
        // A null path from storeBitmap counts as a local failure, and the snapshot url is left
        // unchanged.
        if(localPath == null)
            result = false;
        else setLocalSnapshotUrl(localPath);

        return result;

    }

    private Boolean uploadPreviewRemote(){
        Boolean result = false;

        if(isLocalOnly())
            result = true;
        else {
            if (!isNetworkSuitable())
                canBeDelayed = true;
            else {
                TLog.d(this, "Start uploadPreviewRemote");
                if ((getSessionId() != null) && (getSessionId().equals("emptySession"))) {
                    TLog.e(this, "Session is not ready");
                    canBeDelayed = true;
                } else {
                    // These early returns skip deleteTempSnapshot, but at this point
                    // createFileBody has not run, so no temporary file exists yet.
                    if(getMongoId() == null || getMongoId().isEmpty())
                        return false;
                    else {
                        if((getLocalSnapshotUrl() == null) || (getLocalSnapshotUrl().isEmpty()))
                            return false;
                        try {
                            HttpClient client = getHttpClient();
                            HttpPost httpPost = getHttpPost();
                            FileBody fileBody = createFileBody(getLocalSnapshotUrl());
                            MultipartEntity entity = new MultipartEntity();
                            entity.addPart("file", fileBody);
                            httpPost.setEntity(entity);

                            HttpResponse responce = client.execute(httpPost);
                            TLog.d(this, "Save snapshot url: " + httpPost.getURI());
                            GetUrlResponse result2 = getMappedResponse(responce, GetUrlResponse.class);
                            // The result is true only when the response maps, carries no message
                            // and has a non-null url. A mapped response with neither a message nor
                            // a url leaves the result false.
                            if (result2 == null)
                                result = false;
                            else if (result2.message != null) {
                                TLog.e(this, "Error in responce: ", result2.message);
                            } else if(result2.url != null) {
                                updateInternalRecord(result2.url);
                                result = true;
                            }

                        } catch (HttpHostConnectException e) {
                            TLog.e(this, "uploadPreviewRemote :: Http HostConnection Error: " + e);
                            canBeDelayed = true;
                        } catch (UnknownHostException e) {
                            TLog.e(this, "uploadPreviewRemote :: Error when updateAlbumRemove: " + e.getMessage());
                            canBeDelayed = true;
                        } catch (Exception e) {
                            TLog.e(this, "uploadPreviewRemote :: Error: " + e);
                        }

                    }
                    // The temporary copy is removed after every upload attempt, whether or not it
                    // succeeded.
                    deleteTempSnapshot();
                }
            }
        }
        return result;
    }

    private void deleteTempSnapshot(){
        if(tempSnapshotName != null){
            boolean localSnapshotDeleted = FileUtils.deleteFile(Environment.getExternalStorageDirectory()+tempSnapshotName, true);
            TLog.d(this, "Temp snapshot has been deleted ", localSnapshotDeleted);
        }
    }

    /**
     * Paths starting with "/mnt/" are used as they are; any other path is joined to external
     * storage. For example, "/together/snapshot/a.jpg" becomes
     * "<external>/together/snapshot/a.jpg". The image is decoded and stored again under the same
     * base path, and that copy is what gets uploaded. The method returns null if the source file
     * or the copy is missing.
     */
    private FileBody createFileBody(String url) {
        FileBody result;

        TLog.d(this, "Create File body");
        if(url == null) result = null;
        else {
            String realPath = url.startsWith("/mnt/") ? url : Environment.getExternalStorageDirectory() + url;
            if (FileUtils.checkFileExist(realPath)) {
                Bitmap bm = BitmapUtils.decodeFile(realPath);
                tempSnapshotName = BitmapUtils.storeBitmap(bm, getBaseSnapshotPath());
                if (FileUtils.checkFileExist(Environment.getExternalStorageDirectory() + tempSnapshotName)) {
                    File tempFile = new File(Environment.getExternalStorageDirectory() + tempSnapshotName);
                    result = new FileBody(tempFile, "image/jpeg");
                } else result = null;
            } else result = null;
        }

        return result;
    }

    /**
     * Updates by mongoID. The local snapshot is deleted only when at least one row was updated, so
     * a failed save keeps the local copy.
     */
    private void updateInternalRecord(String remoteSnapshotUrl){
        ContentValues cv = new ContentValues();
        cv.put("snapshotImageURL", remoteSnapshotUrl);
        int updated = getContentResolver().update(Contract.RECORD_CONTENT_URI, cv, "mongoID=?", new String[]{getMongoId()});

        if(updated == 0)
            TLog.e(this, "Can't save remoteSnapshotUrl ", remoteSnapshotUrl, " to record with mongoId=", getMongoId(), ". Record could be deleted early.");
        else if((getLocalSnapshotUrl() != null) && (!getLocalSnapshotUrl().isEmpty())){
            boolean localSnapshotDeleted = FileUtils.deleteFile(Environment.getExternalStorageDirectory()+getLocalSnapshotUrl(), true);
            TLog.d(this, "Local snapshot has been deleted ", localSnapshotDeleted);
        }
    }

    private String getBaseSnapshotPath(){
        return "/together/snapshot";
    }

    @Override
    protected String getMethod() {
        // For example, with base "record" and mongo id "abc", the path is "record/abc/snapshot".
        return  super.getMethod() + "/" + getMongoId() + "/snapshot";
    }

    @Override
    public int getCommandActionType() {
        return 6;
    }
}
