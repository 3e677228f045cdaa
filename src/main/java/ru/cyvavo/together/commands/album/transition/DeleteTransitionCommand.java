/*
 * Deletes one transition of an album from the local content provider. When the transition data
 * asks for it, later transitions are shifted down one index to close the gap. run stops with
 * (false, false) if the local delete fails. Otherwise it calls the inherited remoteOperation and
 * retranscode and passes the remote result on. Unlike the create command, it takes no local-only
 * shortcut.
 */
package ru.cyvavo.together.commands.album.transition;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.database.tables.AlbumTransition;

public class DeleteTransitionCommand extends BaseTransitionCommand {

    public DeleteTransitionCommand() {
    }

    public DeleteTransitionCommand(InternalData data, UploadCommandStatusCallback statusMonitor) {
        super(data, statusMonitor);
    }

    @Override
    public void run() {
        boolean isRemovedLocally = remove();
        if(!isRemovedLocally){
            completeExecution(false, false);
        }else {
            boolean isRemovedRemotely = remoteOperation();
            retranscode();
            completeExecution(true, isRemovedRemotely);
        }

    }

    /**
     * Succeeds only when exactly one row matched the album id and index. With either id at -1,
     * nothing is deleted and false is returned. Reordering depends only on the transition data's
     * flag, so it runs after the delete even when no row was removed.
     */
    private final boolean remove(){
        boolean isAdded = false;
        if (getAlbumLocalId() != -1 && getTransitionIndex() != -1) {
            Uri uri = Contract.ALBUM_TRANSITION_CONTENT_URI;
            int deleted = getContentResolver().delete(uri, "albumID=? and transition_index=?", new String[]{String.valueOf(getAlbumLocalId()), String.valueOf(getTransitionIndex())});
            AlbumTransition transitionData = ((AlbumData)getInternalData()).getTransitionData();
            if (transitionData.getNeedReorderTransitions()) {
                reorderTransitions();
            }
            isAdded = deleted == 1;
        }

        return isAdded;
    }

    // shifts every following transition of the album one index down
    private final void reorderTransitions(){
        Uri uri = Contract.ALBUM_TRANSITION_CONTENT_URI;
        // Rows are read in ascending index order because each update matches rows by their current
        // index. For deleted index 2 with rows 3, 4 and 5, the moves 3 to 2, 4 to 3 and 5 to 4
        // each land on an index already vacated. In descending order, 5 to 4 would sit beside the
        // original 4, and the next update would move both rows. A row whose index equals
        // Integer.MAX_VALUE is excluded and keeps its index.
        Cursor cur = getContentResolver().query(uri, null, "albumID=? and transition_index>? and transition_index < " + Integer.MAX_VALUE, new String[]{String.valueOf(getAlbumLocalId()), String.valueOf(getTransitionIndex())}, "transition_index ASC");
        if (cur != null) {
            cur.moveToFirst();
            int size = cur.getCount();
            ContentValues transit = new ContentValues();
            ContentValues updatedTransit = new ContentValues();

            for (int updated = 0; updated < size; ++updated) {
                cur.moveToPosition(updated);
                // transit is reused for every row and overwritten from the current cursor row.
                // updatedTransit carries only the new index, so no other column is rewritten.
                DatabaseUtils.cursorRowToContentValues(cur, transit);
                Integer internalUpdated = Integer.valueOf(transit.getAsInteger("transition_index"));
                updatedTransit.put("transition_index", internalUpdated - 1);
                int result = getContentResolver().update(uri, updatedTransit, "albumID=? and transition_index=?", new String[]{String.valueOf(getAlbumLocalId()), internalUpdated + ""});
                TLog.d(this, "updated = " + (result == 1));
            }
            cur.close();
        }
    }

    @Override
    public int getCommandActionType() {
        return AlbumData.ACTION_REMOVE_TRANSITION;
    }

}
