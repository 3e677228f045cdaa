/*
 * Seeds an album row whose mongoId the push names, sends a GCM receive intent as an ordered
 * broadcast and idles the main looper so the receiver runs. The service intent meant for
 * GcmIntentService is then picked from the recorded starts, and onHandleIntent is called on a
 * service Robolectric builds, since the shadow only records started services. Finally the posted
 * notification's title must come from the album's title.
 */
package ru.cyvavo.together.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.cyvavo.together.StartedApp;
import ru.cyvavo.together.model.database.Contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push arriving at GcmBroadcastReceiver runs GcmIntentService, which posts its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

    @Test
    public void albumOnYouTubePushShowsANotification() throws Exception {
        Application app = StartedApp.await();
        ContentValues album = new ContentValues();
        album.put("title", "Trip");
        // Matches the push's item_id below, linking the push to this album.
        album.put("mongoId", "album-7");
        app.getContentResolver().insert(Contract.ALBUM_CONTENT_URI, album);

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("type", "album_youtube");
        push.putExtra("item_id", "album-7");
        // GCM delivers pushes as an ordered broadcast to the receiver the manifest declares.
        app.sendOrderedBroadcast(push, null);
        // Delivers the queued broadcast; without it the receiver hasn't run and no service start
        // is recorded.
        shadowOf(Looper.getMainLooper()).idle();

        // The app may start its upload service meanwhile; the push is the intent for GcmIntentService.
        Intent started;
        // Each call removes one recorded start; the loop stops at the first GcmIntentService
        // intent or at null when none remain.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !GcmIntentService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        // Handled on the test's thread, so the notification is posted by the time this call
        // returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertNotNull(notification);
        // The title is built from the album's title "Trip".
        assertEquals("Trip on YouTube", shadowOf(notification).getContentTitle().toString());
    }
}
