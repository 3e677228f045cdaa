/*
 * Creates or updates one album transition in the local content provider, then optionally mirrors
 * the change remotely. run first writes locally through addLocal. Only when that succeeds and the
 * command is not local-only does it call the inherited remoteOperation and retranscode. The where
 * clause uses the inherited album id and index, but the stored index and type come from the
 * AlbumTransition in the command's data. The cast in addLocal therefore requires that data to be
 * an AlbumData.
 */
package ru.cyvavo.together.commands.album.transition;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.database.tables.AlbumTransition;

public class CreateOrUpdateTransitionCommand extends BaseTransitionCommand{

    public CreateOrUpdateTransitionCommand(){

    }

    public CreateOrUpdateTransitionCommand(InternalData data, UploadCommandStatusCallback statusMonitor) {
        super(data, statusMonitor);
    }

    /**
     * completeExecution gets the local result first and the remote result second. A failed local
     * write reports (false, false) and skips the remote step. A local-only command reports (true,
     * true) without any remote call. Otherwise retranscode runs after the remote call whatever its
     * outcome.
     */
    @Override
    public void run() {
        boolean isAddedLocally = addLocal();
        if (!isAddedLocally) {
            completeExecution(false, false);
        } else if (getLocalOnly()) {
            completeExecution(true, true);
        } else {
            boolean isAddedRemotely = remoteOperation();
            retranscode();
            completeExecution(true, isAddedRemotely);
        }
    }
    /**
     * Upserts the row keyed by album id and transition index: it tries an update first and inserts
     * only when no row matched. If either id is -1, nothing is written and false is returned.
     * Example: album 7 already has a row with index 2, so update returns 1 and the method succeeds
     * without inserting.
     */
    private final boolean addLocal() {
        boolean isAdded = false;
        if (getAlbumLocalId() != -1 && getTransitionIndex() != -1) {
            Uri uri = Contract.ALBUM_TRANSITION_CONTENT_URI;
            ContentValues transition = new ContentValues();
            transition.put("albumID", getAlbumLocalId());
            AlbumTransition transitionData = ((AlbumData)getInternalData()).getTransitionData();
            transition.put("transition_index", transitionData.getTransitionIndex());
            transition.put("transition", transitionData.getTransitionType());
            int updated = getContentResolver().update(uri, transition, "albumID=? and transition_index=?", new String[] { String.valueOf(getAlbumLocalId()), String.valueOf(getTransitionIndex()) });
            if (updated > 0) {
                isAdded = true;
                TLog.d(this, "update transition success? " + isAdded);
            } else {
                // no existing row for this index, insert a new one
                Uri newTransition = getContentResolver().insert(uri, transition);
                // A null Uri, or one without a row id (parsed as -1), counts as failure.
                isAdded = newTransition != null && ContentUris.parseId(newTransition) > -1;
                TLog.d(this, "add transition success? " + isAdded);
            }
        }

        return isAdded;
    }

    @Override
    public int getCommandActionType() {
        return AlbumData.ACTION_ADD_TRANSITION;
    }
}
