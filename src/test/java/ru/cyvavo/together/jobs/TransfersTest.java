/*
 * Drives the upload pipeline under Robolectric: a record is imported through RecordFixture, its
 * upload is started on the application's uploadingController, and the test follows the record's
 * uploadState column and the shadow notification manager while OnlineQueue.waitFor polls. The
 * first test sets a mobile connection, pauses from the transfers screen the notification opens,
 * then switches to Wi-Fi and resumes. The second grows the record's video file before starting.
 * Both read progress through uploadState, which turns a missing value into 0.
 */
package ru.cyvavo.together.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.RandomAccessFile;

import ru.cyvavo.together.DownloadsActivity;
import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.service.TogetherUploadService;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.cyvavo.together.jobs.Connectivity.network;

/**
 * Jobs 6 and 40: an upload waiting for a usable network shows the transfer notification, which
 * opens the transfers screen; there it is paused, and once resumed on Wi-Fi it completes and the
 * notification goes away. A video over 16 MB is uploaded to its last byte.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TransfersTest {
    /**
     * The id the transfer notification is looked up under on the shadow manager; every wait and
     * assert on the notification depends on it.
     */
    private static final int NOTIFICATION_ID = 8946;

    @Test
    public void uploadIsNotifiedPausedAndResumed() throws Exception {
        TogetherUploadService service = RecordFixture.boot();
        TogetherApplication app = TogetherApplication.getInstance();
        int id = RecordFixture.importRecord(service, "Beach", false);
        network(NetworkInfo.State.CONNECTED, TYPE_MOBILE);
        // Called after each network change, here and again before the resume, so the services are
        // started with the connection just set.
        AppRunner.startServices();
        app.uploadingController.start(id, false);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        OnlineQueue.waitFor(() -> shadowOf(manager).getNotification(NOTIFICATION_ID) != null);
        Notification notification = shadowOf(manager).getNotification(NOTIFICATION_ID);
        // Compared literally, so this is the English text for one pending video.
        assertEquals("Remains to load 1 video", shadowOf(notification).getContentText().toString());
        // The saved Intent behind the notification's PendingIntent is what a tap would launch; the
        // activity is then built from it, so the screen opens as the notification would open it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DownloadsActivity.class.getName(), open.getComponent().getClassName());

        DownloadsActivity transfers = Robolectric.buildActivity(DownloadsActivity.class, open).setup().get();
        shadowOf(transfers).clickMenuItem(R.id.du_menu_stop);
        // 5 is the state the stop menu item leads to; the assert after the wait reports the state
        // actually reached if it never got there.
        OnlineQueue.waitFor(() -> uploadState(id) == 5);
        assertEquals(5, uploadState(id));

        network(NetworkInfo.State.CONNECTED, TYPE_WIFI);
        AppRunner.startServices();
        shadowOf(transfers).clickMenuItem(R.id.du_menu_resume);
        // Waits for both the completed state 4 and the removed notification, which need not happen
        // on the same poll.
        OnlineQueue.waitFor(() -> uploadState(id) == 4 && shadowOf(manager).getNotification(NOTIFICATION_ID) == null);
        assertEquals(4, uploadState(id));
        assertNull(shadowOf(manager).getNotification(NOTIFICATION_ID));
    }

    /** 17,000,001 bytes: past the range that a float counts exactly. */
    @Test
    public void uploadOfAVideoOverSixteenMegabytesCompletes() throws Exception {
        TogetherUploadService service = RecordFixture.boot();
        int id = RecordFixture.importRecord(service, "Long", false);
        // Setting the length to 17,000,001 grows the record's file in place past 2^24 =
        // 16,777,216; try-with-resources closes it before the upload reads it.
        try (RandomAccessFile video = new RandomAccessFile(RecordFixture.row(id).getAsString("localVideoPath"), "rw")) {
            video.setLength(17000001);
        }
        TogetherApplication.getInstance().uploadingController.start(id, false);
        OnlineQueue.waitFor(() -> uploadState(id) == 4);
        assertEquals(4, uploadState(id));
    }

    /**
     * Reads uploadState from the record's row; a null value reads as 0, so the int comparisons in
     * the waits never unbox a null.
     */
    private static int uploadState(int id) {
        Integer state = RecordFixture.row(id).getAsInteger("uploadState");
        return state == null ? 0 : state;
    }
}
