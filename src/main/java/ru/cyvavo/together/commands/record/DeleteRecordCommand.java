/*
 * Deletes one record locally and on the server, then passes both outcomes to completeExecution.
 * run performs the local step first: it resolves whichever of the record id and mongo id is
 * missing, removes the record's album and tag link rows, removes its video files, and then removes
 * the record row. The remote step then sends an HTTP DELETE to a path ending in the mongo id. File
 * removal is gated by checkAbleToDelete, which refuses paths outside "/together/" and paths that
 * another row still uses. An unsuitable network, the "emptySession" placeholder session and host
 * connection errors set canBeDelayed instead of only returning false.
 */
package ru.cyvavo.together.commands.record;

import android.content.ContentUris;
import android.database.Cursor;

import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.conn.HttpHostConnectException;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.BaseResponse;
import ru.cyvavo.together.utils.FileUtils;

public class DeleteRecordCommand extends BaseRecordCommand {

    public DeleteRecordCommand() {
    }

    public DeleteRecordCommand(InternalData data, UploadCommandStatusCallback statusCallback) {
        super(data, statusCallback);
    }

    @Override
    public void run() {
        super.run();

        // The local step runs first so that its id lookups against the local row happen before
        // that row is deleted; the remote step needs the mongo id for its request path.
        Boolean localSuccess = removeBroadcastLocal();
        Boolean remoteSuccess = removeBroadcastRemote();


        completeExecution(localSuccess, remoteSuccess);
    }

    /**
     * Returns true if the record was already missing locally, or if exactly one record row was
     * deleted. The counts of deleted album and tag links are only logged and do not change the
     * result. Because recordDeleted is always true, the result reduces to deleted == 1; for
     * example, deleted = 0 gives false.
     */
    protected Boolean removeBroadcastLocal() {
        boolean recordDeleted = true;
        Boolean result = false;

        TLog.d(this, "Remove from local database...");
        // When only the mongo id is known, getRecordIdByMongoId looks up the local id and stores
        // it if a row matches, so the check below sees the resolved id.
        if((getRecordId() == -1) && (getMongoId() != null && !getMongoId().isEmpty()))
            getRecordIdByMongoId();
        // An id that is still -1 means no row matched either id. Only the explicitly given video
        // path can then be deleted, and the local step counts as a success.
        if(getRecordId() == -1){
            TLog.d(this, "Local record undefined. Record already deleted from local database.");
            if(getLocalVideoPath() != null)
                deleteSourceFile(getLocalVideoPath());
            result = true;
        }
        else {
            int delalbumlinks, deltaglinks;
            ensureAlbumsList();
            if (getMongoId() == null || getMongoId().isEmpty())
                getMongoIdByLocalID();
            // Link rows keyed by recordID are removed before the record row itself.
            delalbumlinks = getContentResolver().delete(Contract.RECORD_ALBUM_CONTENT_URI, "recordID=?", new String[]{String.valueOf(getRecordId())});
            deltaglinks = getContentResolver().delete(Contract.RECORD_TAG_CONTENT_URI, "recordID=?", new String[]{String.valueOf(getRecordId())});
            TLog.d(this, "Local links removed: album", delalbumlinks, "tag", deltaglinks);
            // Files are removed while the record row still exists. deleteSourceFile reads the
            // stored paths from that row, and checkAbleToDelete counts the row itself when it
            // decides whether a file is shared.
            deleteSourceFile(getLocalVideoPath());
            int deleted = getContentResolver().delete(Contract.RECORD_CONTENT_URI, "recordID=?", new String[]{String.valueOf(getRecordId())});
            TLog.d(this, "Is local record deleted? ", deleted);
            result = deleted != 1 ? false : recordDeleted;
        }

        return result;
    }

    /**
     * With a known record id, reads localDeviceVideoPath from the row, and also reads
     * localVideoPath when sourcePath is null. Each path is deleted only when checkAbleToDelete
     * allows it and debug mode is off. The return value reflects only the localVideoPath file; the
     * result for the downloaded copy is only logged.
     */
    private boolean deleteSourceFile(String sourcePath){
        Cursor c;
        String path = sourcePath;
        String downloadPath = null;
        boolean deleted = false;

        // With id -1 no row is read, so downloadPath stays null and only sourcePath is considered.
        if(getRecordId() != -1) {
            if (sourcePath == null) {
                c = getContentResolver().query(ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, getRecordId()), null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()){
                        path = c.getString(c.getColumnIndex("localVideoPath"));
                        downloadPath = c.getString(c.getColumnIndex("localDeviceVideoPath"));
                    }
                    c.close();
                }
            } else {
                c = getContentResolver().query(ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, getRecordId()), null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst())
                        downloadPath = c.getString(c.getColumnIndex("localDeviceVideoPath"));
                    c.close();
                }
            }
        }

        boolean needToDeleteLocalPath = checkAbleToDelete(path, "localVideoPath");
        boolean needToDeleteDownloadPath = checkAbleToDelete(downloadPath, "localDeviceVideoPath");

        // In debug mode no file is deleted, and the method returns false.
        if(needToDeleteLocalPath && !model.deviceInfo.isDebugMode){
            deleted = FileUtils.deleteFile(path, true);
            TLog.d(this, "Local Video Source File has been removed", deleted, path);
        }
        if(needToDeleteDownloadPath && !model.deviceInfo.isDebugMode){
            boolean downloadPathDeleted = FileUtils.deleteFile(downloadPath, true);
            TLog.d(this, "Local Downloaded Video Source File has been removed", downloadPathDeleted, downloadPath);
        }

        return deleted;
    }

    /**
     * A path may be deleted only if it is non-empty, contains "/together/", and no other record
     * row refers to it. With a known record id the row being deleted is still present, so a count
     * of 2 means another record shares the file; without one, any row means it is shared.
     */
    protected boolean checkAbleToDelete(String path, String fieldNameToCompare){
        boolean result = false;
        boolean usedByOtherUsers = false;

        if(path == null || path.isEmpty())
            result = false;
        else {
            // This is an exact match on the given column. A null cursor leaves usedByOtherUsers
            // false, so only the "/together/" check decides.
            Cursor c = getContentResolver().query(Contract.RECORD_CONTENT_URI, null, fieldNameToCompare+"=?", new String[]{path}, null);
            if (c != null) {
                usedByOtherUsers = c.getCount() > (getRecordId() == -1 ? 0 : 1);
                c.close();
            }
            if (!usedByOtherUsers && path.contains("/together/")){
                result = true;
            }
        }

        return result;
    }

    /**
     * Local-only records succeed without a request. Otherwise the result is true when the mongo id
     * is null, because there is nothing remote to delete, or when the server response carries no
     * message. An unmappable response, a message, or any other exception returns false without
     * setting canBeDelayed.
     */
    protected Boolean removeBroadcastRemote() {
        Boolean result = false;

        if(isLocalOnly())
            result = true;
        else {
            if (!isNetworkSuitable())
                canBeDelayed = true;
            else {
                {
                    TLog.d(this, "Remove broadcast by API");
                    if(getMongoId() == null) {
                        TLog.i(this, "MongoID undefined. Record has been already deleted.");
                        result = true;
                    }
                    else {
                        // The literal "emptySession" marks a session that is not ready, and the
                        // deletion is left delayable. A null session id is not caught by this
                        // check.
                        if ((getSessionId() != null) && (getSessionId().equals("emptySession"))) {
                            TLog.e(this, "Session is not ready");
                            canBeDelayed = true;
                        } else {
                            try {
                                HttpClient client = getHttpClient();
                                HttpDelete httpDelete = getHttpDelete();
                                HttpResponse responce = client.execute(httpDelete);
                                TLog.i(this, "Delete url: " + httpDelete.getURI());
                                // A null mapping, for example from an unreadable body, is treated
                                // as a failure.
                                BaseResponse result2 = getMappedResponse(responce, BaseResponse.class);
                                if (result2 == null)
                                    result = false;
                                else if (result2.message != null) {
                                    TLog.e(this, "Error in responce: " + result2.message);
                                } else {
                                    result = true;
                                    // This runs only after the server has confirmed the deletion.
                                    checkoutConnectedAlbums();
                                }
                            } catch (HttpHostConnectException e) {
                                TLog.e(this, "Http HostConnection Error: " + e.getMessage());
                                canBeDelayed = true;
                            } catch (UnknownHostException e) {
                                TLog.e(this, "Error when updateAlbumRemove: " + e.getMessage());
                                canBeDelayed = true;
                            } catch (Exception e) {
                                TLog.e(this, "Error: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the current id if one is already set. Otherwise it queries by mongoID, with recordID
     * aliased as _id, takes the first matching row and stores that id through setRecordId. It
     * returns -1 when nothing matches.
     */
    private int getRecordIdByMongoId(){
        int keptLocalId = getRecordId();

        if((keptLocalId == -1) && (getMongoId() != null && !getMongoId().isEmpty())){
            Cursor c = getContentResolver().query(Contract.RECORD_CONTENT_URI, new String[]{"recordID as _id", "mongoID"}, "mongoID=?", new String[] {getMongoId()}, null);
            if(c != null){
                if(c.moveToFirst()) {
                    keptLocalId = c.getInt(c.getColumnIndex("_id"));
                    setRecordId(keptLocalId);
                }
                c.close();
            }
        }

        return keptLocalId;
    }

    @Override
    protected String getMethod() {
        // For example, if super returns "record" and the mongo id is "abc", the result is
        // "record/abc".
        return (super.getMethod() + "/" + getMongoId());
    }

    @Override
    public int getCommandActionType() {
        return 4;
    }

}
