package ru.cyvavo.together.commands.record;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import ru.cyvavo.together.OnlineDeviceApplication;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.StandInServer;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.record.ExtendedRecordGson;
import ru.cyvavo.together.service.TogetherUploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A record saved on the device with "upload after save" (SaveRecord's svc(1,3)) is created on the
 * server, gets its server id, and its video goes up in 500 KB segments through the balancer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OnlineDeviceApplication.class)
public class RecordCloudUploadTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Test
    public void savedRecordIsCreatedOnTheServerAndUploaded() throws Exception {
        TogetherUploadService service = OnlineQueue.bind();
        // The file lives in the application's own files dir, where the upload reads it through
        // localVideoPath.
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        byte[] bytes = new byte[1200000];
        // The byte cast wraps, so the content repeats 0 to 255 (i = 300 gives 44). At 1,200,000
        // bytes the video spans three 500 KB segments, the last one partial.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(bytes);
        }
        ExtendedRecordGson record = new ExtendedRecordGson();
        record.title = "Beach";
        record.duration = 3;
        record.localVideoPath = video.getAbsolutePath();

        // Nothing is returned here to check; the outcome is read back from the provider, polled
        // below.
        service.uploadData(1, 3, new RecordData(-1, record, null, null, false, null, null, true));

        // Each round runs a fresh query; the null check comes first because a record not yet saved
        // yields no row.
        OnlineQueue.waitFor(() -> row("Beach") != null && Integer.valueOf(4).equals(row("Beach").getAsInteger("uploadState")));
        ContentValues row = row("Beach");
        assertNotNull(row);
        // A server id shows the create step ran, apart from the upload state checked next.
        assertNotNull(row.getAsString("mongoID"));
        assertEquals(4, (int) row.getAsInteger("uploadState"));
        // Read back from the server once the upload finished: the video is there (status VOD).
        assertEquals(2, (int) row.getAsInteger("status"));
    }

    /**
     * Copies every column of the first record with that title into ContentValues so the checks can
     * read typed values by name; returns null when no row matches or no cursor comes back.
     */
    private static ContentValues row(String title) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Contract.RECORD_CONTENT_URI,
                null, "title=?", new String[]{title}, null);
        ContentValues cv = null;
        if (c != null) {
            if (c.moveToFirst()) {
                cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
            }
            c.close();
        }
        return cv;
    }
}
