/*
 * Brings the album links of one local record in line with the list of short album responses held
 * in albumData. It first reads the record's current links through the record's "albums" sub-URI.
 * Links whose album matches no new album by mongoId or by title are deleted. It then reads the
 * links again and adds a link for each new title that is not yet linked, turning each one into a
 * local album id through ContentResolverUtils. Finally it writes the joined new titles into the
 * record's albumsString column. An exception stops the remaining steps and is only logged.
 */
package ru.cyvavo.together.commands.album;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;
import ru.cyvavo.together.utils.ArrayUtil;
import ru.cyvavo.together.utils.ContentResolverUtils;

public class UpdateAlbumLinksCommand extends BaseAlbumCommand {

    @SuppressWarnings("unused")
    public UpdateAlbumLinksCommand() {
    }

    public UpdateAlbumLinksCommand(final InternalData internalData, final UploadCommandStatusCallback callback) {
        super(internalData, callback);
    }

    @Override
    public void run() {
        List<ShortAlbumResponse> newAlbums = albumData.getAlbums();
        int localRecordId = albumData.getRecordId();
        // A record id of -1 or a null album list means there is nothing to sync, so run returns
        // before touching the content provider.
        if (localRecordId == -1 || newAlbums == null) {
            return;
        }
        List<String> newAlbumTitles = new ArrayList<>();
        List<String> newAlbumMongoIds = new ArrayList<>();

        // Both lists are filled in step, one entry per non-null album, so an index found in one
        // list points at the same album in the other.
        fillTitlesAndMongoIds(newAlbums, newAlbumTitles, newAlbumMongoIds);
        try {
            // The record URI gains the record id and then "albums"; for record 12 the last two
            // path segments are "12" and "albums".
            Uri.Builder builder = Uri.parse(Contract.RECORD_CONTENT_URI.toString()).buildUpon()
                    .appendPath(String.valueOf(localRecordId));
            Uri albumsForRecordUri = builder.appendPath("albums").build();

            Cursor c = getContentResolver().query(albumsForRecordUri, null, null, null, null);
            if (c != null) {
                // album_id values of the linked albums that are missing from the new album list,
                // these links are deleted
                List<String> idsToDelete = new ArrayList<>();
                // in collects the SQL placeholder group, for example "(?,?)" when two links are
                // unmatched. It ends as "()" when every link matched, but then idsToDelete is
                // empty and no delete runs.
                String in = null;
                int existingSize = c.getCount();
                if (existingSize != 0) {
                    in = "(";
                    for (int i = 0; i < existingSize; i++) {
                        c.moveToPosition(i);
                        ContentValues cv = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(c, cv);
                        String mongoId = cv.getAsString("mongoId");
                        String title = cv.getAsString("title");
                        // mongoId is matched first and title is the fallback. A stored link with
                        // mongoId "a" that is absent from the new ids is still kept if its title
                        // "Trip" appears among the new titles.
                        int index = mongoId == null ? -1 : newAlbumMongoIds.indexOf(mongoId);
                        if (index == -1) {
                            index = newAlbumTitles.indexOf(title);
                            if (index == -1) {
                                // Old album mongoId or title doesn't exist in the new list, so adds it album_id to the list
                                idsToDelete.add(String.valueOf(cv.getAsInteger("album_id")));
                                if (in.length() == 1) {
                                    in += "?";
                                } else {
                                    in += ",?";
                                }
                            }
                        }
                    }
                    in += ")";
                }
                c.close();
                if (idsToDelete != null && idsToDelete.size() != 0) {
                    // The array has one slot more than idsToDelete, so toArray puts the ids in the
                    // first slots and the last slot takes the record id. This matches the IN
                    // placeholders followed by "recordID=?".
                    String[] selection = new String[idsToDelete.size() + 1];
                    String[] selectionArgs = idsToDelete.toArray(selection);
                    selectionArgs[idsToDelete.size()] = String.valueOf(localRecordId);
                    int deleted = getContentResolver().delete(Contract.RECORD_ALBUM_CONTENT_URI,
                            "albumID in " + in + " and recordID=?", selectionArgs);
                    TLog.d(this, deleted, "albums deleted from the record");
                }
            }


            // New album title doesn't exist in the old list, so add it
            Cursor c1 = getContentResolver().query(albumsForRecordUri, null, null, null, null);
            // These titles come from a second query made after the delete, so they hold only the
            // links that remain; null and empty titles are left out.
            List<String> existingAlbumTitles = new ArrayList<>();
            if (c1 != null) {
                int count = c1.getCount();
                if (count != 0) {
                    for (int i = 0; i < count; i++) {
                        c1.moveToPosition(i);
                        ContentValues cv = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(c1, cv);
                        String title = cv.getAsString("title");
                        if (title != null && !title.isEmpty()) {
                            existingAlbumTitles.add(title);
                        }
                    }
                }
                c1.close();
            }
            List<Integer> insertAlbumIds = new ArrayList<>();
            for (ShortAlbumResponse newShortAlbum : newAlbums) {
                if (newShortAlbum == null) {
                    continue;
                }
                // Matching here uses the title only, so a new album whose title is already linked
                // gets no second link; albums that resolve to -1 are dropped.
                int ind = existingAlbumTitles.indexOf(newShortAlbum.title);
                if (ind == -1) {
                    int albId = ContentResolverUtils.getAlbumIdByShortAlbum(getContentResolver(),
                            newShortAlbum, callback);
                    if (albId != -1) {
                        insertAlbumIds.add(albId);
                    }
                }
            }

            // The array holds one entry per resolved id; when no ids resolved, bulkInsert receives
            // an empty array.
            ContentValues[] insertValues = new ContentValues[insertAlbumIds.size()];
            String albumTitle = null;
            for (int i = 0; i < insertAlbumIds.size(); i++) {
                int albumid = insertAlbumIds.get(i);
                ContentValues racv = new ContentValues();
                racv.put("recordID", localRecordId);
                racv.put("albumID", albumid);
                // The album's own row is read for its title, and order_in_album is set only when a
                // title is known.
                Cursor c2 = getContentResolver().query(ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, albumid),
                        new String[]{"albumID as _id",
                                "title"}, null, null, null);
                if (c2 != null) {
                    if (c2.moveToFirst()) {
                        albumTitle = c2.getString(c2.getColumnIndex("title"));
                    }
                    c2.close();
                }
                if (albumTitle != null) {
                    // order_in_album takes the value getAlbumCount returns for the album being
                    // linked.
                    int  order = ContentResolverUtils.getAlbumCount(getContentResolver(), albumid);
                    racv.put("order_in_album", order);
                }
                insertValues[i] = racv;
            }
            int created = getContentResolver().bulkInsert(Contract.RECORD_ALBUM_CONTENT_URI, insertValues);
            TLog.d(this, created, "albums added to the record");

            // Refresh albums string in Record
            String albumTitlesFull = ArrayUtil.arrayToString(newAlbumTitles);
            // albumsString is built from newAlbumTitles, so it follows the incoming list rather
            // than the links that were actually inserted.
            ContentValues albumTitlesCV = new ContentValues();
            albumTitlesCV.put("albumsString", albumTitlesFull);

            int updated = getContentResolver().update(Contract.RECORD_CONTENT_URI, albumTitlesCV,
                    "recordID=?", new String[]{String.valueOf(localRecordId)});
            // The logged flag is true only when exactly one record row was updated.
            TLog.d(this, "Albums string updated to ", albumTitlesFull, updated == 1);
        } catch (Exception e) {
            // The steps after the one that threw are skipped, while deletes and inserts already
            // made stay in place.
            TLog.e(this, "Error when update links to albums: ", TLog.getStackTraceString(e));
        }
    }

    /**
     * Adds one entry per non-null album to each list, null titles and mongoIds included, so both
     * lists stay in step.
     */
    private void fillTitlesAndMongoIds(List<ShortAlbumResponse> albums,
                                       List<String> albumTitles,
                                       List<String> albumMongoIds) {
        for (ShortAlbumResponse shortAlbum : albums) {
            if (shortAlbum == null) {
                continue;
            }
            albumTitles.add(shortAlbum.title);
            albumMongoIds.add(shortAlbum.mongoId);
        }
    }

    @Override
    public int getCommandActionType() {
        return 4;
    }

}
