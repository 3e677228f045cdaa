package ru.cyvavo.together.model.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;

import ru.cyvavo.together.model.Model;

/**
 * Content provider for the ru.cyvavo.together authority. Reads go through per-path query methods,
 * several of which filter by the current user's local id. Writes go straight to the table named by
 * getType and then notify the affected URIs.
 */
public class TogetherContentProvider extends ContentProvider {

    /**
     * Matcher codes; the values only need to be distinct, and 0 is the no-match code given to the
     * UriMatcher.
     */
    private static final int PATH_ROOT = 0;
    private static final int PATH_RECORD = 1;
    private static final int PATH_ALBUM = 2;
    private static final int PATH_GEO_TAG = 3;
    private static final int PATH_TAG = 4;
    private static final int PATH_USER = 5;
    private static final int PATH_PHOTO = 6;
    private static final int PATH_PHOTO_ALBUM = 7;
    private static final int PATH_RECORD_ALBUM = 8;
    private static final int PATH_RECORD_TAG = 9;
    private static final int PATH_RECORDS_BY_DATE = 10;
    private static final int PATH_RECORDS_BY_GEO = 11;
    private static final int PATH_RECORDS_BY_TAG = 12;
    private static final int PATH_RECORDS_BY_ALBUM = 13;
    private static final int PATH_RECORD_ID = 14;
    private static final int PATH_ALBUM_ID = 15;
    private static final int PATH_PHOTO_ID = 16;
    private static final int PATH_ALBUMS_FOR_RECORD = 17;
    private static final int PATH_ALBUMS_FOR_TRANSITIONS = 18;
    private static final int PATH_TAGS_FOR_RECORD = 19;
    private static final int PATH_SOUNDTRACK = 20;
    private static final int PATH_SOUNDTRACK_ID = 21;
    private static final int PATH_PURCHASE = 22;
    private static final int PATH_BORDER = 23;
    private static final int PATH_BORDER_CATEGORY = 24;
    private static final int PATH_BORDER_ID = 25;
    private static final int PATH_STICKER = 26;
    private static final int PATH_STICKER_CATEGORY = 27;
    private static final int PATH_STICKER_ID = 28;
    private static final int PATH_TEXT = 29;

    /**
     * PATH_ROOT (0) is what match() returns for a URI that fits no pattern. It has no case in
     * query or getType, so such URIs get null.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(PATH_ROOT);

    static {
        // Every code added here needs a case in query. Collection codes also need one in getType
        // before insert, update or delete can reach their table.
        sUriMatcher.addURI("ru.cyvavo.together", "record", PATH_RECORD);
        sUriMatcher.addURI("ru.cyvavo.together", "album", PATH_ALBUM);
        sUriMatcher.addURI("ru.cyvavo.together", "geotag", PATH_GEO_TAG);
        sUriMatcher.addURI("ru.cyvavo.together", "tag", PATH_TAG);
        sUriMatcher.addURI("ru.cyvavo.together", "user", PATH_USER);
        sUriMatcher.addURI("ru.cyvavo.together", "photo", PATH_PHOTO);
        sUriMatcher.addURI("ru.cyvavo.together", "soundtrack", PATH_SOUNDTRACK);
        sUriMatcher.addURI("ru.cyvavo.together", "photo_album", PATH_PHOTO_ALBUM);
        sUriMatcher.addURI("ru.cyvavo.together", "record_album", PATH_RECORD_ALBUM);
        sUriMatcher.addURI("ru.cyvavo.together", "record_tag", PATH_RECORD_TAG);
        sUriMatcher.addURI("ru.cyvavo.together", "purchase", PATH_PURCHASE);
        sUriMatcher.addURI("ru.cyvavo.together", "text_overlay", PATH_TEXT);
        sUriMatcher.addURI("ru.cyvavo.together", "border_category", PATH_BORDER_CATEGORY);
        sUriMatcher.addURI("ru.cyvavo.together", "border", PATH_BORDER);
        sUriMatcher.addURI("ru.cyvavo.together", "border/#", PATH_BORDER_ID);
        sUriMatcher.addURI("ru.cyvavo.together", "sticker_category", PATH_STICKER_CATEGORY);
        sUriMatcher.addURI("ru.cyvavo.together", "sticker", PATH_STICKER);
        sUriMatcher.addURI("ru.cyvavo.together", "sticker/#", PATH_STICKER_ID);

        // '#' matches digits only, so bydate, bygeo, bytag and byalbum never collide with
        // record/#.
        sUriMatcher.addURI("ru.cyvavo.together", "record/bydate", PATH_RECORDS_BY_DATE);
        sUriMatcher.addURI("ru.cyvavo.together", "record/bygeo", PATH_RECORDS_BY_GEO);
        sUriMatcher.addURI("ru.cyvavo.together", "record/bytag", PATH_RECORDS_BY_TAG);
        sUriMatcher.addURI("ru.cyvavo.together", "album_transition", PATH_ALBUMS_FOR_TRANSITIONS);
        sUriMatcher.addURI("ru.cyvavo.together", "record/byalbum", PATH_RECORDS_BY_ALBUM);
        sUriMatcher.addURI("ru.cyvavo.together", "record/#", PATH_RECORD_ID);
        sUriMatcher.addURI("ru.cyvavo.together", "album/#", PATH_ALBUM_ID);
        sUriMatcher.addURI("ru.cyvavo.together", "photo/#", PATH_PHOTO_ID);
        sUriMatcher.addURI("ru.cyvavo.together", "soundtrack/#", PATH_SOUNDTRACK_ID);
        sUriMatcher.addURI("ru.cyvavo.together", "record/#/albums", PATH_ALBUMS_FOR_RECORD);
        sUriMatcher.addURI("ru.cyvavo.together", "record/#/tags", PATH_TAGS_FOR_RECORD);
    }

    private DatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; each call then gets its database through getReadableDatabase or
        // getWritableDatabase.
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Routes each URI to one table or joined query. URIs that match no pattern, and id paths
     * without a case, return null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor c;
        switch (sUriMatcher.match(uri)) {
            case PATH_RECORD:
                c = queryRecords(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_ALBUM:
                c = queryAlbums(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_GEO_TAG:
                c = queryGeoTag(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_TAG:
                c = queryTag(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_USER:
                c = queryUser(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_PHOTO:
                c = queryPhotos(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_SOUNDTRACK:
                c = querySoundtracks(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_PHOTO_ALBUM:
                c = queryPhotoAlbum(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_RECORD_ALBUM:
                c = queryRecordAlbum(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_RECORD_TAG:
                c = queryRecordTag(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_RECORDS_BY_DATE:
                c = queryRecordsByDate(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_RECORDS_BY_GEO:
                c = queryRecordsByGeo(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_RECORDS_BY_TAG:
                c = queryRecordsByTag(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_ALBUMS_FOR_TRANSITIONS:
                c = queryAlbumTransitions(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_RECORDS_BY_ALBUM:
                c = queryItemsByAlbum(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_RECORD_ID:
                c = querySingleRecord(uri, projection);
                break;
            case PATH_ALBUM_ID:
                c = querySingleAlbum(uri, projection);
                break;
            case PATH_PHOTO_ID:
                c = querySinglePhoto(uri, projection);
                break;
            case PATH_ALBUMS_FOR_RECORD:
                c = queryAlbumsForRecord(uri);
                break;
            case PATH_SOUNDTRACK_ID:
                c = querySingleSoundtrack(uri, projection);
                break;
            case PATH_TAGS_FOR_RECORD:
                c = queryTagsForRecord(uri);
                break;
            case PATH_PURCHASE:
                c = gueryPurchase(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_TEXT:
                c = queryText(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_BORDER:
                c = queryBorder(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_BORDER_CATEGORY:
                c = queryBorderCategory(selection, selectionArgs, sortOrder);
                break;
            case PATH_STICKER_CATEGORY:
                c = queryStickerCategory(selection, selectionArgs, sortOrder);
                break;
            case PATH_BORDER_ID:
                c = querySingleBorder(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_STICKER:
                c = querySticker(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case PATH_STICKER_ID:
                c = querySingleSticker(uri, projection, selection, selectionArgs, sortOrder);
                break;
            default:
                return null;
        }

        if (c != null) {
            // Registers the cursor for change notifications on the query URI, so a notifyChange on
            // this URI makes observers reload.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Returns the tags linked to the record in record/#/tags. The projection is fixed; the
     * caller's projection is not used.
     */
    private Cursor queryTagsForRecord(Uri uri) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("tag LEFT OUTER JOIN record_tag ON tag_id = record_tag.tagID ");

        String[] projection = new String[]{
                "id",
                "recordID",
                "tag.tagID as tag_id",
                "tag.title"
        };

        // The record id precedes the trailing "tags" segment
        List<String> pathSegments = uri.getPathSegments();
        // The matcher accepts only digits in this segment, so the WHERE clause receives a plain
        // number.
        String recordId = pathSegments.get(pathSegments.size() - 2);

        // Because of this WHERE on recordID, only tags with a record_tag row for this record are
        // returned, despite the outer join.
        qb.appendWhere("recordID=" + recordId);
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                null,          // The columns for the where clause
                null,          // The values for the where clause
                null,          // don't group the rows
                null,          // don't filter by row groups
                null,          // The sort order
                null
        );
        return c;
    }

    /**
     * Returns the albums linked to the record in record/#/albums, limited to the current user's
     * albums when a local user id is set.
     */
    private Cursor queryAlbumsForRecord(Uri uri) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("record_album" +
                " LEFT OUTER JOIN album" +
                " ON album_id = record_album.albumID");

        String[] projection = new String[]{
                "_id",
                "record_album.recordID",
                "album.albumID as album_id",
                "album.title",
                "album.mongoId"
        };

        // The record id precedes the trailing "albums" segment
        List<String> pathSegments = uri.getPathSegments();
        // The segment holds only digits, but a number beyond int range makes parseInt throw
        // NumberFormatException.
        int recordId = Integer.parseInt(pathSegments.get(pathSegments.size() - 2));
        qb.appendWhere("record_album.recordID=" + recordId);

        // When the local user id is -1, albums of every user stay in the result.
        if (Model.getInstance().auth.getUserLocalId() != -1) {
            // appendWhere adds no separator, hence the leading " and ".
            qb.appendWhere(" and album.userID=" + Model.getInstance().auth.getUserLocalId());
        }

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                null,          // The columns for the where clause
                null,          // The values for the where clause
                null,          // don't group the rows
                null,          // don't filter by row groups
                null,          // The sort order
                null
        );
        return c;
    }

    /**
     * Lists album contents in two modes. Without album_id it returns one summary row per album,
     * counting linked records and photos together. With album_id it returns that album's records
     * and photos as one list in album order. A non-empty limit switches the per-album mode to a
     * short column set.
     */
    private Cursor queryItemsByAlbum(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        // An empty ?limit= counts as no limit. In the album_id mode it therefore also selects the
        // full column set.
        String limit = uri.getQueryParameter("limit");
        if (limit != null && limit.isEmpty()) {
            limit = null;
        }

        String key = uri.getQueryParameter("album_id");

        String sqlQuery = "";
        String ownerAlbum = null;
        // Summary mode: both joins start from album, so an album with no links still yields one
        // row in each half, with a NULL _id.
        if (key == null) {
            String recordTable = "album" +
                    " LEFT OUTER JOIN record_album" +
                    " ON album_id = record_album.albumID" +
                    "  LEFT OUTER JOIN record" +
                    " ON  record_album.recordID = record_id";

            String photoTable = "album" +
                    " LEFT OUTER JOIN photo_album" +
                    " ON album_id = photo_album.albumID" +
                    "  LEFT OUTER JOIN photo" +
                    " ON  photo_album.photoID = photo_id";

            // count(_id) skips NULL ids. An album with 2 linked records and no photos gives 2
            // record rows plus one all-NULL photo row, so total_count is 2. An album with no links
            // at all gives 0.
            String usProj = "_id, record_id, album_id, photo_id, title, count(_id) as total_count";
            // Both SELECTs of the union must list the same columns in the same order; NULL AS
            // fills the column the other half has no value for.
            String allColumnsRecords =
                    "record_album._id as _id, "
                            + "record.recordID as record_id, "
                            + "album.albumID as album_id, "
                            + "NULL AS photo_id, "
                            + "album.title as title";
            String allColumnsPhotos =
                    "photo_album._id as _id, "
                            + "NULL AS record_id, "
                            + "album.albumID as album_id, "
                            + "photo._id as photo_id, "
                            + "album.title as title";
            String groupBy = "album_id";

            ownerAlbum = "1";
            if (Model.getInstance().auth.getUserLocalId() != -1) {
                ownerAlbum = "album.userID=" + Model.getInstance().auth.getUserLocalId();
            }

            String recordSQL = String.format("SELECT %s FROM %s WHERE (%s)", allColumnsRecords, recordTable, ownerAlbum);
            String photoSQL = String.format("SELECT %s FROM %s WHERE (%s)", allColumnsPhotos, photoTable, ownerAlbum);

            // Only a single selection argument routes the caller's selection through the builder;
            // in every other case selection is not used.
            if ((selectionArgs != null) && selectionArgs.length == 1) {
                // Filter the grouped albums by the given selection
                qb.setTables(String.format("( %s UNION ALL %s) AS a", recordSQL, photoSQL));
                // Strict mode has the builder check that the caller's selection forms a complete
                // expression on its own before it is placed in the WHERE clause.
                qb.setStrict(true);
                String[] groupedColumns = new String[]{
                        "_id",
                        "record_id",
                        "album_id",
                        "photo_id",
                        "title",
                        "count(_id) as total_count"
                };
                // Albums sort by title ignoring letter case, so "apple" comes before "Banana".
                return qb.query(
                        db,
                        groupedColumns,
                        selection,
                        selectionArgs,
                        groupBy,
                        null,
                        "title COLLATE NOCASE",
                        null
                );
            } else {
                sqlQuery = String.format("SELECT %s FROM ( %s UNION ALL %s) AS a GROUP BY %s ORDER BY %s", usProj, recordSQL, photoSQL, groupBy, "title COLLATE NOCASE");
            }

        } else {
            // A non-numeric album_id is logged and leaves -1, so the filter below then asks for
            // album_id=-1.
            int keyAlbumId = -1;
            try {
                keyAlbumId = Integer.parseInt(key);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Per-album mode: the joins start from the link tables, so every row is one record or
            // photo placed in the album.
            String recordTable = "record_album" +
                    " LEFT OUTER JOIN album" +
                    " ON album_id = record_album.albumID" +
                    "  LEFT OUTER JOIN record" +
                    " ON  record_album.recordID = record_id";

            String photoTable = "photo_album" +
                    " LEFT OUTER JOIN album" +
                    " ON album_id = photo_album.albumID" +
                    "  LEFT OUTER JOIN photo" +
                    " ON  photo_album.photoID = photo_id";
            String allColumnRecords;
            String allColumnPhotos;

            // Each pair of column lists must keep the same count (22 full, 9 short) and the same
            // order. UNION pairs columns by position and takes the result names from the first
            // SELECT.
            if (limit == null) {
                allColumnRecords =
                        "record_album._id as _id, "
                                + "record.recordID as record_id, "
                                + "album.albumID as album_id, "
                                + "NULL AS photo_id, "
                                + "order_in_album, "
                                + "tempRemoved, "
                                + "original_sound, "
                                + "record.title as title, "
                                + "durationSeconds, "
                                + "record.mongoID as mongoID, "
                                + "snapshotLocalURL, "
                                + "snapshotImageURL, "
                                + "snapshotImageURL600, "
                                + "localVideoPath, "
                                + "localDeviceVideoPath, "
                                + "record.downloadState as downloadState, "
                                + "uploadState, "
                                + "hls, "
                                + "record.status as status, "
                                + "albumsString, "
                                + "tagsString, "
                                + "locality ";

                allColumnPhotos =
                        "photo_album._id as _id, "
                                + "NULL AS record_id, "
                                + "album.albumID as album_id, "
                                + "photo._id as photo_id, "
                                + "order_in_album, "
                                + "tempRemoved, "
                                + "NULL AS original_sound, "
                                + "photo.title as title, "
                                + "durationSeconds, "
                                + "photo.mongoID as mongoID, "
                                + "snapshotLocalURL, "
                                + "snapshotImageURL, "
                                + "snapshotImageURL600, "
                                + "NULL AS localVideoPath, "
                                + "NULL AS localDeviceVideoPath, "
                                + "NULL AS downloadState, "
                                + "NULL AS uploadState, "
                                + "NULL AS hls, "
                                + "photo.status AS status, "
                                + "NULL AS albumsString, "
                                + "NULL AS tagsString, "
                                + "NULL AS locality";

            } else {
                allColumnRecords =
                        "record_album._id as _id, "
                                + "record.recordID as record_id, "
                                + "album.albumID as album_id, "
                                + "NULL AS photo_id, "
                                + "order_in_album, "
                                + "tempRemoved, "
                                + "snapshotLocalURL, "
                                + "snapshotImageURL, "
                                + "snapshotImageURL600";
                allColumnPhotos =
                        "photo_album._id as _id, "
                                + "NULL AS record_id, "
                                + "album.albumID as album_id, "
                                + "photo._id as photo_id, "
                                + "order_in_album, "
                                + "tempRemoved, "
                                + "snapshotLocalURL, "
                                + "snapshotImageURL, "
                                + "snapshotImageURL600";

            }
            // Links flagged tempRemoved are left out. The same clause is used by both halves, so
            // every column it names must resolve in both joins.
            ownerAlbum = "album_id=" + keyAlbumId + " and NOT tempRemoved";
            if (Model.getInstance().auth.getUserLocalId() != -1) {
                ownerAlbum += " and album.userID=" + Model.getInstance().auth.getUserLocalId();
            }

            String recordSQL = String.format("SELECT %s FROM %s WHERE (%s)", allColumnRecords, recordTable, ownerAlbum);
            String photoSQL = String.format("SELECT %s FROM %s WHERE (%s)", allColumnPhotos, photoTable, ownerAlbum);
            // Any caller sort order is replaced; items always come in album order.
            sortOrder = "order_in_album ASC";
            // buildUnionQuery joins the two SELECTs with UNION and applies ORDER BY and LIMIT to
            // the combined rows. So limit 3 yields the first three items by order_in_album across
            // records and photos together, not three of each.
            sqlQuery = qb.buildUnionQuery(new String[]{recordSQL, photoSQL}, sortOrder, limit);
        }

        // Neither raw query contains ? placeholders, so selectionArgs must be null or empty when
        // it reaches rawQuery.
        return db.rawQuery(sqlQuery, selectionArgs);
    }

    /**
     * Two modes, chosen by the key query parameter. Without it, the result has one row per tag
     * title with the number of record links. With it, the result holds the records carrying that
     * tag title, sorted by record title. A caller projection is used only in the first mode.
     */
    private Cursor queryRecordsByTag(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;

        qb.setTables("record_tag" +
                " LEFT OUTER JOIN record" +
                " ON record_id = record_tag.recordID" +
                "  LEFT OUTER JOIN tag" +
                " ON  record_tag.tagID = tag_id");

        String limit = uri.getQueryParameter("limit");
        if (limit != null && limit.isEmpty()) {
            limit = null;
        }

        String key = uri.getQueryParameter("key");
        if (key == null) {
            if (projection == null) {
                projection = new String[]{
                        "id as _id",
                        "record.recordID as record_id",
                        "tag.tagID as tag_id",
                        "tag.title",
                        "count(*) as total_count"
                };
            }
            // Grouping is by title, so tags that share a title count as one group; tag_id and
            // record_id then come from one row of that group.
            groupBy = "tag.title";
            if (Model.getInstance().auth.getUserLocalId() != -1) {
                qb.appendWhere("userID=" + Model.getInstance().auth.getUserLocalId());
            }
        } else {
            // A limit selects the short column set; without one, the full record columns are
            // returned.
            if (limit == null) {
                projection = new String[]{
                        "id as _id",
                        "record.recordID as record_id",
                        "tag.tagID as tag_id",
                        "tag.title",
                        "record.title",
                        "durationSeconds",
                        "snapshotLocalURL",
                        "snapshotImageURL",
                        "localVideoPath",
                        "hls",
                        "status",
                        "albumsString",
                        "tagsString",
                        "locality",
                        "downloadState",
                        "localDeviceVideoPath"
                };
            } else {
                projection = new String[]{
                        "id as _id",
                        "record.recordID as record_id",
                        "tag.tagID as tag_id",
                        "tag.title",
                        "record.title",
                        "snapshotLocalURL",
                        "snapshotImageURL"
                };
            }
            sortOrder = "record.title ASC";
            // Doubling single quotes keeps the key inside the string literal: a key rock'n'roll
            // becomes 'rock''n''roll'.
            key = key.replace("'", "''");
            qb.appendWhere("tag.title='" + key + "'");
            if (Model.getInstance().auth.getUserLocalId() != -1) {
                // appendWhere adds text with no separator, so each later condition must begin with
                // " and ".
                qb.appendWhere(" and userID=" + Model.getInstance().auth.getUserLocalId());
            }
        }

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                groupBy,       // The group-by clause
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                limit
        );
        return c;
    }

    /**
     * Two modes, chosen by the key query parameter. Without it, the result has one row per
     * locality with its record count. With it, the result holds the records of that locality,
     * sorted by title.
     */
    private Cursor queryRecordsByGeo(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;

        qb.setTables("record");

        String limit = uri.getQueryParameter("limit");
        if (limit != null && limit.isEmpty()) {
            limit = null;
        }

        String key = uri.getQueryParameter("key");
        if (key == null) {
            if (projection == null) {
                projection = new String[]{
                        "recordID as _id",
                        "locality",
                        "count(*) as total_count"
                };
            }
            groupBy = "locality";
            // Records with a NULL or empty locality are left out, so no blank group appears.
            qb.appendWhere("locality IS NOT NULL and locality IS NOT ''");
            if (Model.getInstance().auth.getUserLocalId() != -1) {
                qb.appendWhere(" and userID=" + Model.getInstance().auth.getUserLocalId());
            }
        } else {
            if (limit == null) {
                projection = new String[]{
                        "recordID as _id",
                        "title",
                        "durationSeconds",
                        "snapshotLocalURL",
                        "snapshotImageURL",
                        "localVideoPath",
                        "hls",
                        "status",
                        "albumsString",
                        "tagsString",
                        "locality",
                        "downloadState",
                        "localDeviceVideoPath"
                };
            } else {
                projection = new String[]{
                        "recordID as _id",
                        "title",
                        "snapshotLocalURL",
                        "snapshotImageURL"
                };
            }
            sortOrder = "title ASC";
            key = key.replace("'", "''");
            qb.appendWhere("locality='" + key + "'");
            if (Model.getInstance().auth.getUserLocalId() != -1) {
                qb.appendWhere(" and userID=" + Model.getInstance().auth.getUserLocalId());
            }
        }

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                groupBy,       // The group-by clause
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                limit
        );
        return c;

    }

    /**
     * Groups and filters records by day. strftime('%Y%m%d', date) turns the date into eight
     * digits, year then month then day, and a key must use that same form to match. Dates strftime
     * cannot parse give NULL and form their own group.
     */
    private Cursor queryRecordsByDate(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;

        qb.setTables("record");

        String limit = uri.getQueryParameter("limit");
        if (limit != null && limit.isEmpty()) {
            limit = null;
        }

        String key = uri.getQueryParameter("key");
        if (key == null) {
            if (projection == null) {
                // The bare date column takes its value from one row of each day's group.
                projection = new String[]{
                        "recordID as _id",
                        "strftime('%Y%m%d', date)",
                        "count(*) as total_count",
                        "date"
                };
            }
            groupBy = "strftime('%Y%m%d', date)";
            if (Model.getInstance().auth.getUserLocalId() != -1) {
                qb.appendWhere("userID=" + Model.getInstance().auth.getUserLocalId());
            }
        } else {
            if (limit == null) {
                projection = new String[]{
                        "recordID as _id",
                        "title",
                        "durationSeconds",
                        "snapshotLocalURL",
                        "snapshotImageURL",
                        "localVideoPath",
                        "hls",
                        "status",
                        "albumsString",
                        "tagsString",
                        "locality",
                        "downloadState",
                        "localDeviceVideoPath"
                };
            } else {
                projection = new String[]{
                        "recordID as _id",
                        "snapshotLocalURL",
                        "snapshotImageURL"
                };
            }
            // Unlike the tag and geo lists, a caller sort order is kept here; the default is
            // newest first.
            if (sortOrder == null) {
                sortOrder = "date DESC";
            }
            key = key.replace("'", "''");
            qb.appendWhere("strftime('%Y%m%d', date)='" + key + "'");
            if (Model.getInstance().auth.getUserLocalId() != -1) {
                qb.appendWhere(" and userID=" + Model.getInstance().auth.getUserLocalId());
            }
        }

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                groupBy,       // The group-by clause
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                limit
        );
        return c;
    }

    private Cursor queryAlbums(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;
        String limit = null;
        qb.setTables("album");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                groupBy,       // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                limit
        );
        return c;
    }

    /**
     * Looks up one album by its albumID column, not _id; the id is the numeric last path segment.
     */
    private Cursor querySingleAlbum(Uri uri, String[] projection) {
        Cursor c = null;
        if (uri != null) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("album");
            long id = ContentUris.parseId(uri);

            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            c = qb.query(
                    db,            // The database to query
                    projection,    // The columns to return from the query
                    "albumID=?",     // The columns for the where clause
                    new String[]{String.valueOf(id)}, // The values for the where clause
                    null,       // don't group the rows
                    null,          // don't filter by row groups
                    null,     // The sort order
                    null
            );
        }
        return c;
    }

    private Cursor queryRecords(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;
        String limit = null;
        qb.setTables("record");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                groupBy,       // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                limit
        );
        return c;
    }

    /**
     * Looks up one record by its recordID column, taken from the numeric last path segment.
     */
    private Cursor querySingleRecord(Uri uri, String[] projection) {
        Cursor c = null;
        if (uri != null) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("record");
            long id = ContentUris.parseId(uri);

            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            c = qb.query(
                    db,            // The database to query
                    projection,    // The columns to return from the query
                    "recordID=?",     // The columns for the where clause
                    new String[]{String.valueOf(id)}, // The values for the where clause
                    null,       // don't group the rows
                    null,          // don't filter by row groups
                    null,     // The sort order
                    null
            );
        }
        return c;
    }

    private Cursor queryPhotos(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("photo");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,       // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    /**
     * Photos are looked up by _id, unlike albums and records.
     */
    private Cursor querySinglePhoto(Uri uri, String[] projection) {
        Cursor c = null;
        if (uri != null) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("photo");
            long id = ContentUris.parseId(uri);

            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            c = qb.query(
                    db,            // The database to query
                    projection,    // The columns to return from the query
                    "_id=?",     // The columns for the where clause
                    new String[]{String.valueOf(id)}, // The values for the where clause
                    null,       // don't group the rows
                    null,          // don't filter by row groups
                    null,     // The sort order
                    null
            );
        }
        return c;
    }

    private Cursor querySoundtracks(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("soundtrack");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,       // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    private Cursor querySingleSoundtrack(Uri uri, String[] projection) {
        Cursor c = null;
        if (uri != null) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("soundtrack");
            long id = ContentUris.parseId(uri);

            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            c = qb.query(
                    db,            // The database to query
                    projection,    // The columns to return from the query
                    "_id=?",     // The columns for the where clause
                    new String[]{String.valueOf(id)}, // The values for the where clause
                    null,       // don't group the rows
                    null,          // don't filter by row groups
                    null,     // The sort order
                    null
            );
        }
        return c;
    }

    private Cursor queryUser(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("user");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,       // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    private Cursor queryGeoTag(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("geotag");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,       // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }


    private Cursor queryTag(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("tag");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,       // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    private Cursor gueryPurchase(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("purchase");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,          // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    private Cursor queryText(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("text_overlay");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,          // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    private Cursor queryBorder(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("border");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,          // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    private Cursor querySticker(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("sticker");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,          // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    /**
     * The caller's selection and arguments are replaced by the id filter; only sortOrder is used.
     */
    private Cursor querySingleBorder(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("border");
        long id = ContentUris.parseId(uri);
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                "_id=?",     // The columns for the where clause
                new String[]{String.valueOf(id)}, // The values for the where clause
                null,          // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    private Cursor querySingleSticker(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("sticker");
        long id = ContentUris.parseId(uri);
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                "_id=?",     // The columns for the where clause
                new String[]{String.valueOf(id)}, // The values for the where clause
                null,          // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    /**
     * Returns one row per category name with a count of joined borders. Grouping is by the
     * category text, so two categories with the same name come back as one row.
     */
    private Cursor queryBorderCategory(String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("border_category LEFT OUTER JOIN border" +
                " ON categoryId=border_category._id");
        String having = "total_borders != 0";
        String groupBy = "border_category.category";
        String[] projection = {
                "border_category._id",
                "border_category.category",
                "count(*) as total_borders"};
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                groupBy,       // group the rows by category
                having,        // keep only categories with borders
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    private Cursor queryStickerCategory(String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("sticker_category LEFT OUTER JOIN sticker" +
                " ON categoryId=sticker_category._id");
        String having = "total_borders != 0";
        String groupBy = "sticker_category.category";
        String[] projection = {
                "sticker_category._id",
                "sticker_category.category",
                "count(*) as total_borders"};
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                groupBy,       // group the rows by category
                having,        // keep only categories with stickers
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    private Cursor queryPhotoAlbum(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("photo_album");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,       // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    private Cursor queryRecordTag(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("record_tag");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,       // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    private Cursor queryAlbumTransitions(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("album_transition");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,       // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    private Cursor queryRecordAlbum(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("record_album");
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,       // don't group the rows
                null,          // don't filter by row groups
                sortOrder,     // The sort order
                null
        );
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // getType supplies the table name, so only the collection paths listed there can be
        // deleted from. Id paths such as album/# map to null.
        int deleted = mDatabaseHelper.getWritableDatabase().delete(getType(uri), selection, selectionArgs);
        // Observers are told only when rows were actually removed.
        if (deleted != 0) {
            switch (sUriMatcher.match(uri)) {
                case PATH_ALBUM:
                    getContext().getContentResolver().notifyChange(Contract.ALBUM_CONTENT_URI, null);
                    // Album, photo and link changes also notify CONTENT_URI_BY_ALBUM.
                    // queryItemsByAlbum reads album, photo and both link tables.
                    getContext().getContentResolver().notifyChange(Contract.CONTENT_URI_BY_ALBUM, null);
                    break;
                case PATH_PHOTO:
                    getContext().getContentResolver().notifyChange(Contract.PHOTO_CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(Contract.CONTENT_URI_BY_ALBUM, null);
                    break;
                case PATH_PHOTO_ALBUM:
                    getContext().getContentResolver().notifyChange(Contract.PHOTO_ALBUM_CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(Contract.CONTENT_URI_BY_ALBUM, null);
                    break;
                case PATH_RECORD_ALBUM:
                    getContext().getContentResolver().notifyChange(Contract.RECORD_ALBUM_CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(Contract.CONTENT_URI_BY_ALBUM, null);
                    break;
                default:
                    // Other paths notify the URI that was written to.
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
            }

        }
        return deleted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws SQLException on failure instead of returning -1, so the
        // notifications below run only after a row was added.
        long id = mDatabaseHelper.getWritableDatabase().insertOrThrow(getType(uri), null, values);
        switch (sUriMatcher.match(uri)) {
            case PATH_USER:
                // A user change notifies every record and album listing, since those queries
                // filter by userID.
                getContext().getContentResolver().notifyChange(Contract.USER_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Contract.RECORD_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Contract.ALBUM_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Contract.RECORD_ALBUM_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Contract.PHOTO_ALBUM_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Contract.CONTENT_URI_BY_ALBUM, null);
                break;
            case PATH_ALBUM:
                getContext().getContentResolver().notifyChange(Contract.ALBUM_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Contract.CONTENT_URI_BY_ALBUM, null);
                break;
            case PATH_PHOTO:
                getContext().getContentResolver().notifyChange(Contract.PHOTO_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Contract.CONTENT_URI_BY_ALBUM, null);
                break;
            case PATH_PHOTO_ALBUM:
                getContext().getContentResolver().notifyChange(Contract.PHOTO_ALBUM_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Contract.CONTENT_URI_BY_ALBUM, null);
                break;
            case PATH_RECORD_ALBUM:
                getContext().getContentResolver().notifyChange(Contract.RECORD_ALBUM_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(Contract.CONTENT_URI_BY_ALBUM, null);
                break;
            default:
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }
        // The new row id is appended to the insert URI; for example, an album insert with id 42
        // returns .../album/42, which the matcher routes to PATH_ALBUM_ID. For paths with no /#
        // pattern, such as user, the returned URI matches nothing in query.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Same table rule as delete; observers are told only when at least one row changed.
        int updated = mDatabaseHelper.getWritableDatabase().update(getType(uri), values, selection, selectionArgs);
        if (updated != 0) {
            switch (sUriMatcher.match(uri)) {
                case PATH_USER:
                    getContext().getContentResolver().notifyChange(Contract.USER_CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(Contract.RECORD_CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(Contract.ALBUM_CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(Contract.RECORD_ALBUM_CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(Contract.PHOTO_ALBUM_CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(Contract.CONTENT_URI_BY_ALBUM, null);
                    break;
                case PATH_ALBUM:
                    getContext().getContentResolver().notifyChange(Contract.ALBUM_CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(Contract.CONTENT_URI_BY_ALBUM, null);
                    break;
                case PATH_PHOTO:
                    getContext().getContentResolver().notifyChange(Contract.PHOTO_CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(Contract.CONTENT_URI_BY_ALBUM, null);
                    break;
                case PATH_PHOTO_ALBUM:
                    getContext().getContentResolver().notifyChange(Contract.PHOTO_ALBUM_CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(Contract.CONTENT_URI_BY_ALBUM, null);
                    break;
                case PATH_RECORD_ALBUM:
                    getContext().getContentResolver().notifyChange(Contract.RECORD_ALBUM_CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(Contract.CONTENT_URI_BY_ALBUM, null);
                    break;
                default:
                    getContext().getContentResolver().notifyChange(uri, null);
                    break;
            }
        }
        return updated;
    }

    /**
     * Returns the table name for each collection path, not a MIME type string. insert, update and
     * delete use the result directly as the table, so each string must equal a table name.
     */
    @Override
    public String getType(Uri uri) {

        String type;
        switch (sUriMatcher.match(uri)) {
            case PATH_RECORD:
                type = "record";
                break;
            case PATH_ALBUM:
                type = "album";
                break;
            case PATH_GEO_TAG:
                type = "geotag";
                break;
            case PATH_TAG:
                type = "tag";
                break;
            case PATH_USER:
                type = "user";
                break;
            case PATH_PHOTO:
                type = "photo";
                break;
            case PATH_SOUNDTRACK:
                type = "soundtrack";
                break;
            case PATH_PHOTO_ALBUM:
                type = "photo_album";
                break;
            case PATH_RECORD_ALBUM:
                type = "record_album";
                break;
            case PATH_RECORD_TAG:
                type = "record_tag";
                break;
            case PATH_ALBUMS_FOR_TRANSITIONS:
                type = "album_transition";
                break;
            case PATH_PURCHASE:
                type = "purchase";
                break;
            case PATH_TEXT:
                type = "text_overlay";
                break;
            case PATH_BORDER:
                type = "border";
                break;
            case PATH_BORDER_CATEGORY:
                type = "border_category";
                break;
            case PATH_STICKER:
                type = "sticker";
                break;
            case PATH_STICKER_CATEGORY:
                type = "sticker_category";
                break;
            default:
                type = null;
        }
        return type;
    }

}
