/*
 * Exercises the app's content provider through the application's ContentResolver, with a local
 * server started once for the class. setUp inserts a user row, makes it current through Model's
 * auth and keeps its local id, which record stamps on every record so the per-user grouped queries
 * see them. The tests insert rows with the insert helper, query the grouped URIs by date, geo, tag
 * and album, and check counts, order and how a delete or a tempRemoved update changes what those
 * queries return.
 */
package ru.cyvavo.together.model.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.cyvavo.together.OnlineDeviceApplication;
import ru.cyvavo.together.StandInServer;
import ru.cyvavo.together.StartedApp;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The provider as the manifest declares it, reached through the application's ContentResolver.
 * Rows belong to a user the test writes and makes current, since the grouped queries filter by
 * the current user's local id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OnlineDeviceApplication.class)
public class TogetherContentProviderTest {

    @BeforeClass
    public static void startServer() {
        // Runs once before any test in the class, ahead of the application awaited in setUp.
        StandInServer.start();
    }

    private ContentResolver resolver;
    private int userId;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the running application, and the resolver is taken from it.
        TogetherApplication app = StartedApp.await();
        resolver = app.getContentResolver();
        ContentValues user = new ContentValues();
        user.put("mongoID", "owner-1");
        resolver.insert(Contract.USER_CONTENT_URI, user);
        // The user just inserted is made current by its remote id; a local id of -1 would mean
        // none was resolved, and the assert stops the test there.
        Model.getInstance().auth.setUserRemoteId("owner-1", false);
        userId = Model.getInstance().auth.getUserLocalId();
        assertTrue(userId != -1);
    }

    /**
     * Takes alternating column names and values and stores every value as its String.valueOf, so
     * numbers go in as text; an odd count throws ArrayIndexOutOfBoundsException and a non-String
     * name ClassCastException.
     */
    private long insert(Uri uri, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        // The new row's id is parsed from the Uri the provider returns.
        return ContentUris.parseId(resolver.insert(uri, cv));
    }

    /**
     * Every record gets the current user's local id, the one the grouped queries filter by.
     */
    private long record(String title, String date, String locality) {
        return insert(Contract.RECORD_CONTENT_URI, "title", title, "date", date,
                "locality", locality, "userID", userId);
    }

    /**
     * No projection, selection or sort, so each URI's defaults in the provider apply.
     */
    private Cursor query(Uri uri) {
        return resolver.query(uri, null, null, null, null);
    }

    private static String column(Cursor c, String name) {
        return c.getString(c.getColumnIndexOrThrow(name));
    }

    @Test
    public void groupsRecordsByDateAndGeo() {
        record("a", "2015-03-04 10:00:00", "Paris");
        record("b", "2015-03-04 18:00:00", "Paris");
        // Two records on 4 March in Paris and one on 5 March with an empty locality.
        long other = record("c", "2015-03-05 09:00:00", "");

        Cursor byDate = query(Contract.CONTENT_URI_BY_DATE);
        // One row per day: 4 and 5 March give 2.
        assertEquals(2, byDate.getCount());
        byDate.close();
        // The key names a day as yyyyMMdd; "20150304" returns that day's two records, and "b" at
        // 18:00 coming first puts the later record first.
        Cursor day = query(Contract.CONTENT_URI_BY_DATE.buildUpon().appendQueryParameter("key", "20150304").build());
        assertEquals(2, day.getCount());
        day.moveToFirst();
        assertEquals("b", column(day, "title"));
        day.close();

        // Records without a locality form no group.
        Cursor byGeo = query(Contract.CONTENT_URI_BY_GEO);
        assertEquals(1, byGeo.getCount());
        byGeo.moveToFirst();
        assertEquals("Paris", column(byGeo, "locality"));
        // total_count holds the number of records in the group, here "a" and "b".
        assertEquals(2, byGeo.getInt(byGeo.getColumnIndexOrThrow("total_count")));
        byGeo.close();

        // Deleting record "c" leaves only 4 March in the date grouping.
        assertEquals(1, resolver.delete(Contract.RECORD_CONTENT_URI, "recordID=?",
                new String[]{String.valueOf(other)}));
        byDate = query(Contract.CONTENT_URI_BY_DATE);
        assertEquals(1, byDate.getCount());
        byDate.close();
    }

    @Test
    public void groupsRecordsByTagAndAlbum() {
        long first = record("a", "2015-03-04 10:00:00", "Paris");
        long second = record("b", "2015-03-04 18:00:00", "Paris");
        long tag = insert(Contract.TAG_CONTENT_URI, "title", "sea");
        insert(Contract.RECORD_TAG_CONTENT_URI, "recordID", first, "tagID", tag);
        insert(Contract.RECORD_TAG_CONTENT_URI, "recordID", second, "tagID", tag);
        long album = insert(Contract.ALBUM_CONTENT_URI, "title", "Trip", "userID", userId);
        // order_in_album is 1 for the first record and 0 for the second.
        insert(Contract.RECORD_ALBUM_CONTENT_URI, "recordID", first, "albumID", album, "order_in_album", 1);
        insert(Contract.RECORD_ALBUM_CONTENT_URI, "recordID", second, "albumID", album, "order_in_album", 0);

        Cursor byTag = query(Contract.CONTENT_URI_BY_TAG);
        assertEquals(1, byTag.getCount());
        byTag.moveToFirst();
        // One tag holding both records gives a single group with a count of 2.
        assertEquals(2, byTag.getInt(byTag.getColumnIndexOrThrow("total_count")));
        byTag.close();

        Cursor albums = query(Contract.CONTENT_URI_BY_ALBUM);
        assertEquals(1, albums.getCount());
        albums.moveToFirst();
        assertEquals("Trip", column(albums, "title"));
        assertEquals(2, albums.getInt(albums.getColumnIndexOrThrow("total_count")));
        albums.close();

        Uri items = Contract.CONTENT_URI_BY_ALBUM.buildUpon()
                .appendQueryParameter("album_id", String.valueOf(album)).build();
        Cursor inAlbum = query(items);
        assertEquals(2, inAlbum.getCount());
        inAlbum.moveToFirst();
        // The record with order_in_album 0 comes first, so items are listed in ascending order.
        assertEquals(second, inAlbum.getLong(inAlbum.getColumnIndexOrThrow("record_id")));
        inAlbum.close();

        // A link flagged tempRemoved leaves the album's item list.
        ContentValues removed = new ContentValues();
        removed.put("tempRemoved", true);
        // The update matches the link by recordID alone and touches one row.
        assertEquals(1, resolver.update(Contract.RECORD_ALBUM_CONTENT_URI, removed, "recordID=?",
                new String[]{String.valueOf(second)}));
        inAlbum = query(items);
        assertEquals(1, inAlbum.getCount());
        inAlbum.close();
    }
}
