package ru.cyvavo.together.jobs;

import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.service.TogetherUploadService;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static ru.cyvavo.together.jobs.Connectivity.albumMongoId;
import static ru.cyvavo.together.jobs.Connectivity.network;

/**
 * Job 3: an album queued while the queue is offline is kept in commandsQueue.json; the service
 * started again loads it from there and sends it once online.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CommandQueueTest {

    @Test
    public void queuedCommandSurvivesAServiceRestartAndRuns() throws Exception {
        TogetherApplication app = AppRunner.boot();
        TogetherUploadService service = OnlineQueue.bind();
        network(NetworkInfo.State.CONNECTED, TYPE_MOBILE);
        AppRunner.startServices();
        service.uploadData(2, 1, new AlbumData("Trip"));
        File saved = new File(app.getFilesDir(), "commandsQueue.json");
        OnlineQueue.waitFor(() -> saved.exists() && new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("\"priority\":3"));
        service.onDestroy();
        OnlineQueue.waitFor(() -> service.getQueue() == null);
        assertNull(albumMongoId("Trip"));

        network(NetworkInfo.State.CONNECTED, TYPE_WIFI);
        AppRunner.serveUploadService(Robolectric.buildService(TogetherUploadService.class).create().get());
        AppRunner.startServices();
        OnlineQueue.waitFor(() -> albumMongoId("Trip") != null);
        assertNotNull(albumMongoId("Trip"));
    }
}
