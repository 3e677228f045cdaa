package ru.cyvavo.together.commands.album;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChanges;

/**
 * Base of the commands that change an album's items (add, remove, reorder, original sound).
 * Subclasses change the local link rows and put the matching change set into the data;
 * remoteOperation() sends that change set to the server.
 */
public abstract class BaseAlbumContentChangeCommand extends BaseAlbumUpdateCommand {

    public BaseAlbumContentChangeCommand() {
    }

    public BaseAlbumContentChangeCommand(InternalData data, UploadCommandStatusCallback callbackHandler) {
        super(data, callbackHandler);
    }

    // *********************************************************************************
    // Item data.
    // *********************************************************************************

    protected int getItemLocalId() {
        return albumData == null ? -1 : albumData.getItemLocalId();
    }

    protected void setItemLocalId(int itemLocalId) {
        if (albumData != null) {
            albumData.setItemLocalId(itemLocalId);
        }
    }

    protected String getItemType() {
        return albumData == null ? null : albumData.getItemType();
    }

    protected void setItemType(String itemType) {
        if (albumData != null) {
            albumData.setItemType(itemType);
        }
    }

    protected int getOrderFrom() {
        return albumData == null ? -1 : albumData.getFromOrder();
    }

    protected int getOrderTo() {
        return albumData == null ? -1 : albumData.getToOrder();
    }

    protected ArrayList<Integer> getAddedIds() {
        return albumData == null ? null : albumData.getAddedRecordIds();
    }

    protected boolean getOriginalSound() {
        return albumData != null && albumData.isItemOriginalSound();
    }

    /**
     * The album's visible items (temporarily removed ones excluded) in album order, or null.
     */
    protected Cursor getAlbumItems() {
        Uri uri = Uri.parse(Contract.CONTENT_URI_BY_ALBUM.toString()).buildUpon()
                .appendQueryParameter("album_id", String.valueOf(getAlbumLocalId()))
                .build();
        return getContentResolver().query(uri, null, null, null, null);
    }

    // *********************************************************************************
    // Remote.
    // *********************************************************************************

    /**
     * Sends the change set as PUT albums/{id} with the field items holding its JSON.
     */
    protected boolean remoteOperation() {
        AlbumRecordChanges changes = getRecordsChanges();
        if (changes == null) {
            return false;
        }
        if (getLocalOnly()) {
            return true;
        }
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(getItemsField(changes));
        return updateAlbumRemote(fields);
    }
}
