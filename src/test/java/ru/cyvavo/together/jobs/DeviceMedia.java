package ru.cyvavo.together.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import ru.cyvavo.together.TogetherApplication;

/**
 * The device's MediaStore ("media" authority) holding the videos the import jobs find: one table
 * per media kind, queried with the app's own selection.
 */
public class DeviceMedia extends ContentProvider {
    /**
     * In-memory database created in onCreate; its rows last only as long as this provider
     * instance.
     */
    private SQLiteDatabase db;

    /** Registers the provider; call after the app has started. */
    static void install() {
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
    }

    /** Adds a camera video of 200 KB taken at the given time and place; returns its file. */
    static File addVideo(String name, long taken, double lat, double lon, String album) throws Exception {
        File file = new File(TogetherApplication.getInstance().getExternalFilesDir(null), name);
        // The file holds 200000 zero bytes, so the _size put below reads 200000.
        Files.write(file.toPath(), new byte[200000]);
        ContentValues cv = new ContentValues();
        cv.put("_data", file.getAbsolutePath());
        cv.put("duration", 4000);
        cv.put("datetaken", taken);
        cv.put("latitude", lat);
        cv.put("longitude", lon);
        cv.put("album", album);
        cv.put("_size", file.length());
        // Path segments are external, video, media, so table() picks "video".
        TogetherApplication.getInstance().getContentResolver().insert(Uri.parse("content://media/external/video/media"), cv);
        return file;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table video (_id integer primary key, _data text, duration integer, datetaken integer,"
                + " latitude real, longitude real, album text, _size integer)");
        // Unlike video, this table has bucket_display_name in place of album and no duration
        // column.
        db.execSQL("create table images (_id integer primary key, _data text, datetaken integer,"
                + " latitude real, longitude real, bucket_display_name text, _size integer)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Callers must cope with a null cursor for any thumbnail URI.
        if (uri.getPath().contains("thumbnails")) {
            return null;   // no thumbnails made yet
        }
        if (uri.getPathSegments().size() == 4) {   // one item: .../media/{id}
            selection = "_id=?";
            args = new String[]{uri.getLastPathSegment()};
        }
        return db.query(table(uri), projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // db.insert returns -1 on failure, which yields a URI ending in /-1 instead of an error.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
