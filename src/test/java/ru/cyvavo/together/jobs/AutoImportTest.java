/*
 * Test of importing the camera's new videos into an album. It installs DeviceMedia, adds three
 * videos from one camera album, queues the scan and waits for the selected-video list, then queues
 * the import and polls the record table until all three rows have a mongoID. It checks one record
 * and the album on the server through RecordFixture.server.
 */
package ru.cyvavo.together.jobs;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.data.ImportData;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.service.TogetherUploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Job 11: MainList's resume finds the camera's new videos (svc(10,2)); the "import and organize"
 * answer (svc(10,3)) imports them as records, grouped into an album named after their camera album,
 * and creates them on the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AutoImportTest {

    @Test
    public void newVideosAreImportedIntoAnAlbum() throws Exception {
        AppRunner.boot();
        TogetherUploadService service = OnlineQueue.bind();
        DeviceMedia.install();
        // A day is 86,400,000 ms; the videos are dated from three days ago.
        long day = 24 * 3600 * 1000L, taken = System.currentTimeMillis() - 3 * day;
        // The three videos are one hour apart (taken, taken + 1 h, taken + 2 h), with the same
        // place and the camera album "Sea".
        for (int i = 0; i < 3; i++) DeviceMedia.addVideo("sea" + i + ".mp4", taken + i * 3600000L, 43.1, 131.9, "Sea");

        service.uploadData(10, 2, new ImportData());
        // The list is null until the scan finishes; the wait ends on non-null and the assertion
        // then checks its size.
        OnlineQueue.waitFor(() -> Model.getInstance().importRecords.autoSelectedVideos != null);
        assertEquals(3, Model.getInstance().importRecords.autoSelectedVideos.size());

        service.uploadData(10, 3, new ImportData());
        // Raw SQL selection from record through record_album to the album titled Sea.
        String inSea = "recordID in (select recordID from record_album where albumID in (select albumID from album where title='Sea'))";
        // A non-null mongoID marks a record created on the server; all three must have one.
        OnlineQueue.waitFor(() -> count(inSea + " and mongoID is not null") == 3);
        assertEquals(3, count(inSea + " and mongoID is not null"));
        String mongoId = RecordFixture.row(inSea).getAsString("mongoID");
        assertNotNull(RecordFixture.server("records/" + mongoId).getAsJsonObject("record"));
        Cursor album = TogetherApplication.getInstance().getContentResolver().query(Contract.ALBUM_CONTENT_URI,
                new String[]{"mongoId"}, "title=?", new String[]{"Sea"}, null);
        // moveToFirst's result is not checked, so an album row titled Sea is expected here.
        album.moveToFirst();
        assertEquals(3, RecordFixture.server("albums/" + album.getString(0)).getAsJsonObject("album").get("items_count").getAsInt());
        album.close();
    }

    /**
     * Counts record rows for a raw selection, projecting every column, and closes the cursor.
     */
    static int count(String where) {
        Cursor c = TogetherApplication.getInstance().getContentResolver().query(Contract.RECORD_CONTENT_URI,
                null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
