/*
 * Appends a list of records to the end of a local album and then runs the remote step. run first
 * checks the album id and the added ids and builds an insert-only change object from them, storing
 * it in the album data that goes to the remote step. It then reads the album's highest
 * order_in_album and bulk-inserts one row per added id, with consecutive orders after that
 * maximum. remoteOperation is called only when both local steps succeed; in every case
 * completeExecution receives the local and remote outcomes.
 */
package ru.cyvavo.together.commands.album;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChangesInsertOnly;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChanges;
import ru.cyvavo.together.model.gson.album.recordchanges.RecordChangeAtom;

public class AddRecordsCommand extends BaseAlbumContentChangeCommand {


    public AddRecordsCommand() { }

    public AddRecordsCommand(InternalData data, UploadCommandStatusCallback callbackHandler) {
        super(data, callbackHandler);
    }

    @Override
    public void run() {
        // The && short-circuits, so addLocally never runs when prepare rejects the input, and
        // nothing is written to the database in that case.
        boolean localResult = prepare() && addLocally();
        if (!localResult) {
            completeExecution(false, false);
        } else {
            boolean remoteResult = remoteOperation();
            completeExecution(localResult, remoteResult);
        }
    }

    private boolean prepare() {
        boolean result = false;
        // Rejects a missing album (-1), a null id list or an empty one; result then stays false.
        if (getAlbumLocalId() == -1
                || getAddedIds() == null
                || getAddedIds().size() == 0) {

        } else {
            // Prepare records changes object.
            AlbumRecordChangesInsertOnly atom = new AlbumRecordChangesInsertOnly();
            // Each added local id becomes one RecordChangeAtom in a single group, in the same
            // order as the id list.
            ItemsChanges simpleItems = new ItemsChanges(null);
            for (Integer localId : getAddedIds()) {
                simpleItems.addItem(new RecordChangeAtom(localId, null));
            }
            atom.addInsertItem(simpleItems);
            setRecordsChanges(atom);

            result = true;
        }
        return result;
    }

    private boolean addLocally() {

        Cursor c = this.getContentResolver().query(
                Contract.RECORD_ALBUM_CONTENT_URI,
                new String[]{BaseColumns._ID, "max(order_in_album)"},
                "albumID=?",
                new String[]{String.valueOf(getAlbumLocalId())},
                null);

        // Stays -1 when the query gives no cursor, no row or no maximum, so new orders then start at 0.
        int lastOrder = -1;
        if (c != null) {
            if (c.moveToFirst() && !c.isNull(c.getColumnIndex("max(order_in_album)"))) {
                lastOrder = c.getInt(c.getColumnIndex("max(order_in_album)"));
            }
            c.close();
        }

        TLog.d(this, "Max order in album", lastOrder);

        // One ContentValues per added id; the array length matches the list, so every id gets a
        // row.
        ContentValues[] cva = new ContentValues[getAddedIds().size()];
        for (int i = 0; i < getAddedIds().size(); i++) {
            ContentValues cv = new ContentValues();
            cv.put("albumID", getAlbumLocalId());
            cv.put("recordID", getAddedIds().get(i));
            // Orders continue from the current maximum: with max 4 and three ids they get 5, 6 and
            // 7; with lastOrder -1 they get 0, 1 and 2.
            cv.put("order_in_album", lastOrder + 1 + i);
            cva[i] = cv;
        }

        int count = this.getContentResolver().bulkInsert(
                Contract.RECORD_ALBUM_CONTENT_URI, cva);
        // Any inserted row counts as success, even if fewer rows than ids were stored.
        return count > 0;
    }

    // *********************************************************************************
    // Util.
    // *********************************************************************************

    @Override
    public int getCommandActionType() {
        // Fixed action code reported for this command; ChangeOriginalSoundCommand returns 16
        // instead.
        return 15;
    }
}
