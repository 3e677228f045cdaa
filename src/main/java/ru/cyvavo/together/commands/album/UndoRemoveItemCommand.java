/*
 * Reverses a temporary removal by setting tempRemoved back to false on the item's album link row,
 * which TemporaryRemoveItemCommand set to true. This is purely local, so the remote result is
 * always reported as successful.
 */
package ru.cyvavo.together.commands.album;

import android.content.ContentValues;
import android.net.Uri;

import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;

public class UndoRemoveItemCommand extends BaseAlbumContentChangeCommand {

    public UndoRemoveItemCommand(){}

    public UndoRemoveItemCommand(InternalData internalData, UploadCommandStatusCallback callback){
        super(internalData, callback);
    }

    @Override
    public void run() {
        boolean localSuccess = undo();
        completeExecution(localSuccess, true);
    }

    private boolean undo() {
        boolean result = false;
        // The item id, item type and album id must all be set; -1 marks an unset id.
        if(getItemLocalId() != -1 && getItemType() != null && getAlbumLocalId() != -1){
            Uri lUri = null;
            ContentValues cv = new ContentValues();
            String where = null;
            if(getItemType().equals("record")) {
                lUri = Contract.RECORD_ALBUM_CONTENT_URI;
                cv.put("tempRemoved", false);
                where = "albumID=? and recordID=?";
            }else if(getItemType().equals("photo")) {
                lUri = Contract.PHOTO_ALBUM_CONTENT_URI;
                cv.put("tempRemoved", false);
                where = "albumID=? and photoID=?";
            }
            // Success means exactly one link row was updated, so an item with no link in this
            // album fails.
            int count = getContentResolver().update(lUri, cv, where, new String[] {String.valueOf(getAlbumLocalId()), String.valueOf(getItemLocalId()) });
            result = count == 1;
        }
        return result;
    }
    @Override
    public int getCommandActionType() {
        return 11;
    }
}
