/*
 * Saves an album in two stages. saveLocally finds the album by its local id, or else by its mongo
 * id, and updates that row; if none is found it inserts a new row. It then links the listed items
 * in list order. saveRemote sends the title and the change set: PUT when a server id is known,
 * otherwise POST, and a POST stores the returned ids back into the row. The remote stage runs only
 * after a successful local save, and each stage's outcome becomes one flag of completeExecution.
 */
package ru.cyvavo.together.commands.album;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.enums.AlbumHttpFields;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.CreateAlbumResponse;
import ru.cyvavo.together.model.gson.album.ItemOfAlbumResponse;
import ru.cyvavo.together.utils.ConvertDataUtil;

/**
 * Writes an album row (from the album values, or from the title and mongo id of the data) and the
 * links of its listed items, then, unless local only, sends it to the server: POST albums (title,
 * items) for an album without a server id, which stores the returned id; PUT albums/{id} (title,
 * items) otherwise. The local id of the album is left in the data.
 */
public class CreateOrUpdateAlbumCommand extends BaseAlbumUpdateCommand {

    public CreateOrUpdateAlbumCommand(InternalData data, UploadCommandStatusCallback callbackHandler) {
        super(data, callbackHandler);
    }

    @Override
    public void run() {
        super.run();
        // If the local save fails, no request is sent and both flags are false.
        if (!saveLocally()) {
            completeExecution(false, false);
            return;
        }
        retranscode();
        completeExecution(true, saveRemote());
    }

    // *********************************************************************************
    // Local.
    // *********************************************************************************

    private boolean saveLocally() {
        // The values are copied so that removing albumID and adding defaults leaves the data's own
        // values unchanged.
        ContentValues cv = getAlbumCV() == null ? new ContentValues() : new ContentValues(getAlbumCV());
        // albumID is never written; the row to change is chosen from localId below.
        cv.remove("albumID");
        // A title already present in the album values takes precedence over the data's title.
        if (getAlbumTitle() != null && !cv.containsKey("title")) {
            cv.put("title", getAlbumTitle());
        }
        if (getAlbumMongoId() != null && !getAlbumMongoId().isEmpty()) {
            cv.put("mongoId", getAlbumMongoId());
        }
        // The current user owns the row unless the values already name one; -1 means no user id is
        // known, and then none is set.
        int userLocalId = model.auth.getUserLocalId();
        if (userLocalId != -1 && !cv.containsKey("userID")) {
            cv.put("userID", userLocalId);
        }

        // Looking up the mongo id lets a server album that arrives again update its existing row
        // rather than create a duplicate.
        int localId = getAlbumLocalId();
        if (localId == -1) {
            localId = findAlbumByMongoId(getAlbumMongoId());
        }
        boolean success;
        if (localId != -1) {
            int count = getContentResolver().update(Contract.ALBUM_CONTENT_URI, cv,
                    "albumID=?", new String[]{String.valueOf(localId)});
            success = count == 1;
        } else {
            // Only a new row requires a title; an update can leave the stored title unchanged.
            if (cv.getAsString("title") == null) {
                TLog.e(this, "Album without title can't be created");
                return false;
            }
            // Both timestamps default to the same instant in the server's date format.
            String now = ConvertDataUtil.convertServersideDate(System.currentTimeMillis());
            if (!cv.containsKey("created")) {
                cv.put("created", now);
            }
            if (!cv.containsKey("updated")) {
                cv.put("updated", now);
            }
            Uri uri = getContentResolver().insert(Contract.ALBUM_CONTENT_URI, cv);
            localId = uri == null ? -1 : (int) ContentUris.parseId(uri);
            success = localId != -1;
        }
        if (success) {
            // The local id and the title are stored back in the data so that saveRemote and the
            // caller can use them.
            setAlbumLocalId(localId);
            if (getAlbumTitle() == null) {
                setAlbumTitle(cv.getAsString("title"));
            }
            saveLinkedItems(localId);
        }
        TLog.d(this, "Album saved locally", localId, success);
        return success;
    }

    private int findAlbumByMongoId(String mongoId) {
        int localId = -1;
        if (mongoId == null || mongoId.isEmpty()) {
            return localId;
        }
        Cursor c = getContentResolver().query(Contract.ALBUM_CONTENT_URI,
                new String[]{"albumID as _id"}, "mongoId=?", new String[]{mongoId}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                localId = c.getInt(c.getColumnIndex("_id"));
            }
            c.close();
        }
        return localId;
    }

    /**
     * Links the listed items that exist locally to the album, in list order. Links of other items
     * are kept.
     */
    private void saveLinkedItems(int albumLocalId) {
        List<ItemOfAlbumResponse> items = getLinkedRecords();
        if (items == null) {
            return;
        }
        // order is the position in the list, including skipped entries, so the orders can have
        // gaps: for [A, null, B], A gets 0 and B gets 2.
        for (int order = 0; order < items.size(); order++) {
            ItemOfAlbumResponse item = items.get(order);
            if (item == null || item.mongoId == null) {
                continue;
            }
            // Only the types "record" and "photo" are linked; entries of any other type are
            // skipped.
            if ("record".equals(item.type)) {
                linkItem(Contract.RECORD_CONTENT_URI, "recordID", Contract.RECORD_ALBUM_CONTENT_URI, "recordID", item.mongoId, albumLocalId, order);
            } else if ("photo".equals(item.type)) {
                linkItem(Contract.PHOTO_CONTENT_URI, "_id", Contract.PHOTO_ALBUM_CONTENT_URI, "photoID", item.mongoId, albumLocalId, order);
            }
        }
    }

    private void linkItem(Uri itemUri, String itemIdColumn, Uri linkUri, String linkItemColumn, String mongoId, int albumLocalId, int order) {
        int itemLocalId = -1;
        Cursor c = getContentResolver().query(itemUri, new String[]{itemIdColumn + " as _id"},
                "mongoID=?", new String[]{mongoId}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                itemLocalId = c.getInt(c.getColumnIndex("_id"));
            }
            c.close();
        }
        // Items that are not stored locally get no link.
        if (itemLocalId == -1) {
            return;
        }
        ContentValues link = new ContentValues();
        link.put("order_in_album", order);
        String[] args = new String[]{String.valueOf(albumLocalId), String.valueOf(itemLocalId)};
        // An existing link only has its order changed; when none exists, the album and item ids
        // are added and a new link is inserted.
        int updated = getContentResolver().update(linkUri, link, "albumID=? and " + linkItemColumn + "=?", args);
        if (updated == 0) {
            link.put("albumID", albumLocalId);
            link.put(linkItemColumn, itemLocalId);
            getContentResolver().insert(linkUri, link);
        }
    }

    // *********************************************************************************
    // Remote.
    // *********************************************************************************

    private boolean saveRemote() {
        // Local-only data counts as sent.
        if (getLocalOnly()) {
            return true;
        }
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        if (getAlbumTitle() != null) {
            fields.add(new BasicNameValuePair(AlbumHttpFields.TITLE, getAlbumTitle()));
        }
        if (getRecordsChanges() != null) {
            fields.add(getItemsField(getRecordsChanges()));
        }
        // The server id may be missing from the data but present in the local row; if one is
        // found, the album is updated instead of being created again.
        ensureAlbumMongoIdByLocalId();
        if (getAlbumMongoId() != null && !getAlbumMongoId().isEmpty()) {
            return updateAlbumRemote(fields);
        }
        // This check runs only on the POST path, because updateAlbumRemote performs its own.
        if (!checkRemoteReady()) {
            return false;
        }
        CreateAlbumResponse result = sendAlbumForm(getHttpPost(), fields, CreateAlbumResponse.class);
        // A reply without a non-empty album id counts as failure, and the row keeps no server id.
        if (result == null || result.album == null || result.album.mongoId == null || result.album.mongoId.isEmpty()) {
            return false;
        }
        setAlbumMongoId(result.album.mongoId);
        ContentValues cv = new ContentValues();
        cv.put("mongoId", result.album.mongoId);
        cv.put("shortId", result.album.shortId);
        cv.put("status", result.album.status);
        // The row gets the server's id, short id and status.
        getContentResolver().update(Contract.ALBUM_CONTENT_URI, cv,
                "albumID=?", new String[]{String.valueOf(getAlbumLocalId())});
        TLog.d(this, "Album created on the server", result.album.mongoId);
        return true;
    }

    @Override
    public int getCommandActionType() {
        return AlbumData.ACTION_CREATE_OR_UPDATE;
    }
}
