/*
 * Deletes an album locally and then on the server, reporting both outcomes through
 * completeExecution. Both steps always run, so the server delete is attempted even when local
 * removal failed. removeAlbumLocal fills in whichever of the local id or mongo id is missing by
 * looking up the other in the album table. This is how the mongo id that getMethod appends to the
 * DELETE path is found. Connection, network and session problems set canBeDelayed, while other
 * failures simply report false.
 */
package ru.cyvavo.together.commands.album;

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

public class DeleteAlbumCommand extends BaseAlbumCommand {

    public DeleteAlbumCommand(){}

    public DeleteAlbumCommand(InternalData internalData, UploadCommandStatusCallback callback){
        super(internalData, callback);
    }

    @Override
    public void run() {
        super.run();
        Boolean localSuccess = removeAlbumLocal();
        Boolean remoteSuccess = removeAlbumRemote();
        completeExecution(localSuccess, remoteSuccess);
    }

    /**
     * Delete album from local database
     * - album card
     * - record_album links
     * - album transition
     * - composed file if exists
     * @return Boolean
     */
    protected Boolean removeAlbumLocal() {
        Boolean success = false;
        TLog.d(this, "Remove from local database...");
        // A -1 local id is resolved through the mongo id. If it is still unknown, the album is
        // treated as already deleted locally and success is returned.
        if(getAlbumLocalId() == -1){
            if(getAlbumMongoId() != null){
                getAlbumLocalIdByMongoId();
            }
            if(getAlbumLocalId() == -1) {
                TLog.w(this, "Local album undefined. Album is already deleted from local database.");
                success = true;
                return success;
            }
        }
        // The mongo id must be read before the album row is deleted below. Afterwards the lookup
        // finds nothing, and removeAlbumRemote would treat the null mongo id as "already deleted"
        // and skip the server.
        if(getAlbumMongoId() == null || getAlbumMongoId().isEmpty()){
            getAlbumMongoIdByLocalId();
        }
        // Any compose task for this album is released before its rows and file disappear.
        app.composeController.releaseAnyComposeTask(getAlbumLocalId(), true);
        //RECORD_ALBUM
        int deleted = getContentResolver().delete(Contract.RECORD_ALBUM_CONTENT_URI, "albumID=?", new String[]{String.valueOf(getAlbumLocalId())});
        TLog.d(this, "Removed ", deleted, " record_album links");
        //ALBUM_TRANSITION
        deleted = getContentResolver().delete(Contract.ALBUM_TRANSITION_CONTENT_URI, "albumID=?", new String[]{String.valueOf(getAlbumLocalId())});
        TLog.d(this, "Removed ", deleted, " album_transition links");
        // This must run before the album card is deleted, because the file path is read from that
        // row.
        deleteComposedFile();
        //ALBUM_CARD
        deleted = getContentResolver().delete(Contract.ALBUM_CONTENT_URI, "albumID=?", new String[]{String.valueOf(getAlbumLocalId())});
        // Only the album card deletion decides the result. The link and transition deletions just
        // log their counts, so deleting zero links still succeeds.
        success = deleted == 1;
        return success;

    }


    private void deleteComposedFile(){
        // The path comes from the album row's locallyTranscodedVideoUrl column. A missing row, a
        // missing column, or a null or empty path means no file is touched.
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, getAlbumLocalId()), null, null, null, null);
        String composedFilePath = null;
        if(c != null){
            if(c.moveToFirst()){
                int composePathIndex = c.getColumnIndex("locallyTranscodedVideoUrl");
                if(composePathIndex != -1){
                    composedFilePath = c.getString(composePathIndex);
                }
            }
            c.close();
        }
        if(composedFilePath != null && !composedFilePath.isEmpty()){
            boolean deleted = FileUtils.deleteFile(composedFilePath, true);
            TLog.d(this, "Composed file", deleted ? "has" : "hasn't", "been deleted", composedFilePath);
        }
    }


    protected Boolean removeAlbumRemote() {
        Boolean success = false;
        // Local-only commands report remote success without contacting the server.
        if(getLocalOnly()){
            return true;
        }
        // Setting canBeDelayed marks the failure as one to try again later rather than a final
        // one.
        if(!isNetworkSuitable()){
            canBeDelayed = true;
            return success;
        }
        TLog.d(this, "Remove album by API");
        // Only the "emptySession" marker is rejected here; a null session id passes this check.
        if(getSessionId() != null && getSessionId().equals("emptySession")){
            TLog.e(this, "Session is not ready");
            canBeDelayed = true;
            return success;
        }
        // A null mongo id means the server has no record to delete, so this counts as success.
        if(getAlbumMongoId() == null){
            TLog.w(this, "MongoID undefined. Album alredy deleted.");
            return true;
        }

        try{
            HttpClient client = getHttpClient();
            HttpDelete delete = getHttpDelete();
            HttpResponse responce = client.execute(delete);
            TLog.d(this, "Delete url: " + delete.getURI());
            BaseResponse result = getMappedResponse(responce, BaseResponse.class);
            // The response is mapped to BaseResponse. An unmappable response (null) or any
            // non-null message counts as failure.
            if(result == null){
                success = false;
            }else if(result.message != null){
                TLog.e(this, "Error in responce: " + result.message);
                success = false;
            } else {
                success = true;
            }
        }catch (HttpHostConnectException e){
            TLog.e(this, "Http HostConnection Error: " + e);
            canBeDelayed = true;
        }
        catch (UnknownHostException e) {
            TLog.e(this, "Error when updateAlbumRemove: " + e.getMessage());
            canBeDelayed = true;
        }catch (Exception e){
            TLog.e(this, "Error: " + e.getMessage());
        }

        return success;
    }

    /**
     * Returns the cached mongo id when one is set, or null when the local id is unknown. Otherwise
     * it reads mongoId from the album row with that local id and caches it through
     * setAlbumMongoId.
     */
    private String getAlbumMongoIdByLocalId(){
        String mongoId = getAlbumMongoId();
        if(mongoId != null || getAlbumLocalId() == -1){
            return mongoId;
        }
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, getAlbumLocalId()), new String[]{"mongoId"}, null, null, null);
        if(c != null){
            if(c.moveToFirst()){
                int mongoIndex = c.getColumnIndex("mongoId");
                mongoId = c.getString(mongoIndex);
                setAlbumMongoId(mongoId);
            }
            c.close();
        }
        return mongoId;
    }
    /**
     * The reverse lookup selects the album row whose mongoId matches and aliases albumID as _id.
     * The found id is cached through setAlbumLocalId. If no row matches, -1 is returned.
     */
    private int getAlbumLocalIdByMongoId(){
        int localId = getAlbumLocalId();
        if (localId != -1 || getAlbumMongoId() == null || getAlbumMongoId().isEmpty()){
            return localId;
        }
        Cursor c = getContentResolver().query(Contract.ALBUM_CONTENT_URI, new String[]{"albumID as _id", "mongoId"}, "mongoId=?", new String[]{getAlbumMongoId()}, null);
        if(c != null){
            if(c.moveToFirst()){
                int localIdIndex = c.getColumnIndex("_id");
                localId = c.getInt(localIdIndex);
                setAlbumLocalId(localId);
            }
            c.close();
        }
        return localId;
    }

    /**
     * For example, if the base method is M, the request path becomes M/ followed by the album's
     * mongo id, so the mongo id must be resolved before the request is built.
     */
    @Override
    protected String getMethod(){
        return super.getMethod() + "/" + getAlbumMongoId();
    }

    @Override
    public int getCommandActionType() {
        return 3;
    }
}
