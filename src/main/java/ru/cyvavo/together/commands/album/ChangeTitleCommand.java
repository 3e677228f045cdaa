/*
 * Writes the new title to the album's local row, and only when exactly one row changed sends it to
 * the server through updateAlbumRemote. completeExecution receives the local and remote outcomes
 * as its two flags.
 */
package ru.cyvavo.together.commands.album;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.enums.AlbumHttpFields;
import ru.cyvavo.together.model.database.Contract;

/**
 * Renames an album locally, then on the server (PUT albums/{id}, field title).
 */
public class ChangeTitleCommand extends BaseAlbumUpdateCommand {

    public ChangeTitleCommand(InternalData data, UploadCommandStatusCallback callbackHandler) {
        super(data, callbackHandler);
    }

    @Override
    public void run() {
        super.run();
        // A refused or failed local write ends the command with both flags false, and the server
        // is not contacted.
        if (!changeLocally()) {
            completeExecution(false, false);
            return;
        }
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair(AlbumHttpFields.TITLE, getAlbumTitle()));
        completeExecution(true, updateAlbumRemote(fields));
    }

    private boolean changeLocally() {
        // A null or empty title is rejected before the database is touched, so a blank name never
        // reaches the row or the server. A title made only of spaces still passes this check.
        if (getAlbumLocalId() == -1 || getAlbumTitle() == null || getAlbumTitle().isEmpty()) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("title", getAlbumTitle());
        int count = getContentResolver().update(Contract.ALBUM_CONTENT_URI, cv,
                "albumID=?", new String[]{String.valueOf(getAlbumLocalId())});
        // Finding no matching row and finding several both count as failure.
        return count == 1;
    }

    @Override
    public int getCommandActionType() {
        return AlbumData.ACTION_CHANGE_TITLE;
    }
}
