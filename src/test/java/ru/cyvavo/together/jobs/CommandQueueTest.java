/*
 * Test that a queued album outlives a service restart. The first service, on mobile data, queues
 * an album and a record upload, waits for commandsQueue.json and one periodical check, and is
 * destroyed. After the main looper runs past the check timer, the album still has no mongoId. A
 * second service, started on Wi-Fi, must get the album a mongoId.
 */
package ru.cyvavo.together.jobs;

import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.service.TogetherUploadService;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.cyvavo.together.jobs.Connectivity.albumMongoId;
import static ru.cyvavo.together.jobs.Connectivity.network;

/**
 * Job 3: an album queued while the queue is offline is kept in commandsQueue.json; the service
 * started again loads it from there and sends it once online. The service destroyed while an
 * upload waits for Wi-Fi leaves no periodical check running behind it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CommandQueueTest {

    @Test
    public void queuedCommandSurvivesAServiceRestartAndRuns() throws Exception {
        TogetherUploadService service = RecordFixture.boot();
        TogetherApplication app = TogetherApplication.getInstance();
        // The record is imported first so its upload can be started by id below.
        int beach = RecordFixture.importRecord(service, "Beach", false);
        // Mobile data, not Wi-Fi, so the record upload started below waits, which the periodical
        // check count reflects.
        network(NetworkInfo.State.CONNECTED, TYPE_MOBILE);
        AppRunner.startServices();
        service.uploadData(2, 1, new AlbumData("Trip"));
        app.uploadingController.start(beach, false);
        File saved = new File(app.getFilesDir(), "commandsQueue.json");
        // Both must hold together: the saved file contains a "priority":3 command and the queue
        // has exactly one periodical check.
        OnlineQueue.waitFor(() -> saved.exists() && new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("\"priority\":3")
                && service.getQueue().countPeriodical() == 1);
        service.onDestroy();
        // A null queue shows that onDestroy has torn the queue down.
        OnlineQueue.waitFor(() -> service.getQueue() == null);
        // Past the service's 10-second periodical check timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // No mongoId means the album never reached the server while the first service was gone.
        assertNull(albumMongoId("Trip"));

        network(NetworkInfo.State.CONNECTED, TYPE_WIFI);
        // A new service instance is created and handed to AppRunner; the album is created only if
        // this instance loads the saved queue.
        AppRunner.serveUploadService(Robolectric.buildService(TogetherUploadService.class).create().get());
        AppRunner.startServices();
        OnlineQueue.waitFor(() -> albumMongoId("Trip") != null);
        assertNotNull(albumMongoId("Trip"));
    }
}
