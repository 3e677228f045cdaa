package ru.cyvavo.together.download.commands;

import android.database.Cursor;

import com.google.common.eventbus.Subscribe;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import ru.cyvavo.together.OnlineDeviceApplication;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.StandInServer;
import ru.cyvavo.together.StartedApp;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.enums.GroupByActionTypes;
import ru.cyvavo.together.events.app.NotModifiedEvent;
import ru.cyvavo.together.manager.DataDownloadManager;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The DATES tab's listing (BaseFragment.updateData: group-by dates) brings the user's records from
 * the server into the ContentProvider; asked again unchanged, the server answers 304 and the app
 * only posts NotModifiedEvent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OnlineDeviceApplication.class)
public class GroupByDatesListingTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Test
    public void listingFillsTheProviderAndAnUnchangedOneChangesNothing() throws Exception {
        // The returned service is unused; binding brings the guest session whose id the direct
        // requests below send.
        OnlineQueue.bind();
        // Two records the user made on another device.
        createRemoteRecord("Lake", "/sdcard/DCIM/lake.mp4");
        // These go straight to the server, so no local row exists for either until the listing
        // runs.
        createRemoteRecord("Forest", "/sdcard/DCIM/forest.mp4");
        TogetherApplication app = TogetherApplication.getInstance();
        final AtomicReference<NotModifiedEvent> notModified = new AtomicReference<>();
        // The anonymous subscriber on the app's Guava EventBus stores each NotModifiedEvent it
        // receives; the AtomicReference is what the waitFor lambda reads.
        app.eventBus.register(new Object() {
            @Subscribe
            public void on(NotModifiedEvent event) {
                notModified.set(event);
            }
        });

        // The first listing is expected to bring both server records into the provider as rows
        // with a server id.
        app.downloadManager.group(1, GroupByActionTypes.BYDATES, new DataDownloadManager.BaseGroupData(10, 0, null));
        // remoteRecords counts only rows that carry a mongoID, that is, rows known to the server.
        OnlineQueue.waitFor(() -> remoteRecords() == 2);
        assertEquals(2, remoteRecords());
        // A single Lake row shows the listing did not insert the same record twice.
        assertEquals(1, count("title=?", "Lake"));
        // A listing still running would make the same one a duplicate, skipped.
        StartedApp.await();

        // The arguments match the first call, so the server has nothing new to send.
        app.downloadManager.group(1, GroupByActionTypes.BYDATES, new DataDownloadManager.BaseGroupData(10, 0, null));
        OnlineQueue.waitFor(() -> notModified.get() != null);
        assertNotNull(notModified.get());
        // The event names the listing it came from, here the dates group-by.
        assertEquals("dates", notModified.get().method);
        // count(null) counts every record row; still two means the unchanged listing added
        // nothing.
        assertEquals(2, count(null));
    }

    /**
     * Posts a form-encoded record straight to the server, not through the app, with the app's
     * session id as the Authorization header; any reply other than 200 fails the test at once.
     */
    private static void createRemoteRecord(String title, String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Model.getInstance().config.serverURL + "records").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", Model.getInstance().auth.getSessionId());
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("title=" + title + "&duration=4.0&external_id=" + path).getBytes("UTF-8"));
        }
        assertEquals(200, conn.getResponseCode());
    }

    private static int remoteRecords() {
        return count("mongoID is not null");
    }

    /**
     * An empty argument list is passed as null selection arguments; a null cursor counts as zero
     * rows, and any cursor is closed after counting.
     */
    private static int count(String selection, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Contract.RECORD_CONTENT_URI,
                null, selection, args.length == 0 ? null : args, null);
        int n = c == null ? 0 : c.getCount();
        if (c != null) c.close();
        return n;
    }
}
