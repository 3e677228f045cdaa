/*
 * Rebuilds the album's whole transition list from the local transition table and sends it in one
 * album update, rather than only the transition this command touched. Subclasses change the local
 * rows first; remoteOperation() then reads all rows of the album, maps the trailing index to the
 * current item count taken from the by-album content URI, and hands the JSON list to
 * updateAlbumRemote().
 */
package ru.cyvavo.together.commands.album.transition;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.album.BaseAlbumUpdateCommand;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.database.tables.AlbumTransition;
import ru.cyvavo.together.model.gson.album.recordchanges.TransitionChangeAtom;
import ru.cyvavo.together.model.gson.album.recordchanges.TransitionChanges;

/**
 * Base of the transition commands. remoteOperation() sends all transitions the album now has
 * locally (PUT albums/{id}, field effects: JSON list of {index, transition}); the local "after the
 * last item" index Integer.MAX_VALUE goes out as the item count.
 */
public abstract class BaseTransitionCommand extends BaseAlbumUpdateCommand {

    private static final String API_KEY_EFFECTS = "effects";

    public BaseTransitionCommand() {
    }

    public BaseTransitionCommand(InternalData data, UploadCommandStatusCallback callbackHandler) {
        super(data, callbackHandler);
    }

    /**
     * The index of the command's transition, -1 when the data carries none.
     */
    protected int getTransitionIndex() {
        AlbumTransition transition = albumData == null ? null : albumData.getTransitionData();
        return transition == null ? -1 : transition.getTransitionIndex();
    }

    protected boolean remoteOperation() {
        // Local-only commands report success without any request.
        if (getLocalOnly()) {
            return true;
        }
        TransitionChanges changes = new TransitionChanges();
        // Read before the transition query because the Integer.MAX_VALUE rows need it: with 5
        // items, rows 0, 2 and MAX_VALUE go out as 0, 2 and 5.
        int itemsCount = getItemsCount();
        // Sorted ascending, so the effects list keeps index order and a MAX_VALUE row ends it.
        Cursor c = getContentResolver().query(Contract.ALBUM_TRANSITION_CONTENT_URI,
                new String[]{"transition_index", "transition"},
                "albumID=?", new String[]{String.valueOf(getAlbumLocalId())},
                "transition_index ASC");
        if (c != null) {
            while (c.moveToNext()) {
                int index = c.getInt(c.getColumnIndex("transition_index"));
                changes.addTransition(new TransitionChangeAtom(
                        index == Integer.MAX_VALUE ? itemsCount : index,
                        c.getInt(c.getColumnIndex("transition"))));
            }
            // On a null cursor no transition is added, and the update is still sent.
            c.close();
        }
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair(API_KEY_EFFECTS, app.gson.toJson(changes.effects)));
        return updateAlbumRemote(fields);
    }

    /**
     * Number of rows the by-album URI returns for this album; 0 when the query yields no cursor.
     */
    private int getItemsCount() {
        Uri uri = Uri.parse(Contract.CONTENT_URI_BY_ALBUM.toString()).buildUpon()
                .appendQueryParameter("album_id", String.valueOf(getAlbumLocalId()))
                .build();
        int count = 0;
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }
}
