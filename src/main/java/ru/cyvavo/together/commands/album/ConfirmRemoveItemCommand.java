/*
 * Permanently removes one record or photo from an album, both in the local database and on the
 * server. run calls prepare first, which builds a delete-only change set and stores it through
 * setRecordsChanges. Only if that succeeds does it call removeLocally, which deletes the album
 * link row. When the local step fails, both results are reported as failed and nothing is sent.
 * Otherwise the inherited remoteOperation runs, the album is re-transcoded and both results are
 * reported.
 */
package ru.cyvavo.together.commands.album;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChangesDeleteOnly;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChanges;
import ru.cyvavo.together.presenters.albumhelper.AlbumEditUtil;

public class ConfirmRemoveItemCommand extends BaseAlbumContentChangeCommand {

    public ConfirmRemoveItemCommand(){}

    public ConfirmRemoveItemCommand(InternalData internalData, UploadCommandStatusCallback callback){
        super(internalData, callback);
    }

    @Override
    public void run() {
        // Local success covers both prepare and the row deletion, because removeLocally is skipped
        // when prepare fails.
        boolean localSuccess = false;
        if(prepare()) {
            localSuccess = removeLocally();
        }
        if(!localSuccess){
            completeExecution(false, false);
        } else {
            // The remote result only affects what completeExecution reports. retranscode runs
            // whether or not the server call succeeded, since the item is already gone locally.
            boolean remoteSuccess = remoteOperation();
            retranscode();
            completeExecution(true, remoteSuccess);
        }
    }

    private boolean prepare(){
        TLog.d(this, "Prepare item to remove serverside");
        boolean result = false;
        // -1 marks an unset id. The change atom sent to the server carries only the item type and
        // its local id.
        if(getItemLocalId() != -1 && getItemType() != null && getAlbumLocalId() != -1){
            AlbumRecordChangesDeleteOnly deleteChanges = new AlbumRecordChangesDeleteOnly();
            ItemsChanges deletedItems = new ItemsChanges(null);
            deletedItems.addItem(AlbumEditUtil.getChangeAtom(getItemType(), getItemLocalId(), null, false, null));

            deleteChanges.delete = deletedItems;
            setRecordsChanges(deleteChanges);
            result = true;
        }
        return result;
    }

    private boolean removeLocally(){
        TLog.d(this, "Remove locally");
        boolean result = false;
        // Only the album id is checked here. run calls this method only after prepare has
        // confirmed the item id and type are set.
        if(getAlbumLocalId() == -1){
            return result;
        }
        Uri lUri = null;
        String where = null;
        if(getItemType().equals("record")) {
            lUri = Contract.RECORD_ALBUM_CONTENT_URI;
            where = "albumID=? and recordID=?";
        }else if(getItemType().equals("photo")) {
            lUri = Contract.PHOTO_ALBUM_CONTENT_URI;
            where = "albumID=? and photoID=?";
        }

        int count = getContentResolver().delete(lUri, where, new String[] {String.valueOf(getAlbumLocalId()), String.valueOf(getItemLocalId()) });
        // Success means exactly one link row was deleted. An already-removed item (0 rows) counts
        // as a failure, and so does more than one matching row.
        result = count == 1;
        return result;
    }
    private String findMongoByLocal(Integer localId, String type){
        if(localId == null || type == null){
            return null;
        }
        Uri itemUri = null;
        String idColumn = null;
        if(type.equals("record")){
            itemUri = ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, localId);
            idColumn = "recordID as _id";
        }
        else if(type.equals("photo")){
            itemUri = ContentUris.withAppendedId(Contract.PHOTO_CONTENT_URI, localId);
            idColumn = "_id";
        }
        Cursor c = getContentResolver().query(itemUri, new String[]{idColumn, "mongoID"}, null, null, null);
        if(c == null){
            return null;
        }
        String mongoID = null;
        if(c.moveToFirst()){
            int mongoIndex = c.getColumnIndex("mongoID");
            mongoID = c.getString(mongoIndex);
        }
        c.close();
        return mongoID;
    }

    @Override
    public int getCommandActionType() {
        return 10;
    }
}
