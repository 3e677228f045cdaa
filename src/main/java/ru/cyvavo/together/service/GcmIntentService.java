package ru.cyvavo.together.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.R;
import ru.cyvavo.together.SaveRecordActivity;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.VideoGroupActivity;
import ru.cyvavo.together.broadcast.GcmBroadcastReceiver;
import ru.cyvavo.together.model.database.Contract;

/**
 * This {@code IntentService} does the actual handling of the GCM message. {@code GcmBroadcastReceiver} (a {@code
 * WakefulBroadcastReceiver}) holds a partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * Fixed id shared by every notification this service posts, so a newer album or record
     * notification replaces the one still shown instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1521;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on the IntentService worker thread, so the content-resolver queries
        // below stay off the main thread.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An empty bundle skips all handling but still reaches completeWakefulIntent, so the wake
        // lock is released either way.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM will be extended in the future
             * with new message types, just ignore any message types you're not interested in, or that you don't
             * recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                TLog.e(this, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                TLog.d(this, "Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // "type" selects the branch in processPush; "item_id" is the server-side id
                // matched against the mongoID column.
                String pushType = extras.getString("type");
                String pushItemId = extras.getString("item_id");
                processPush(pushType, pushItemId);
                TLog.d(this, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Processes pushes and generates notifications
     */
    private void processPush(String type, String itemId) {
        // A push lacking either field is dropped without logging.
        if (type == null || type.isEmpty() || itemId == null || itemId.isEmpty()) {
            return;
        }
        // Both the status update and the checkout key on the remote id; the local id is only used
        // to confirm the album exists.
        if ("album_transcoded".equals(type)) {
            //Проверим, что такой альбом есть
            if (findLocalId(itemId, Contract.ALBUM_CONTENT_URI) == -1) {
                TLog.e(this, "Can't find local album by id", itemId);
            } else {
                changeStatus(itemId, Contract.ALBUM_CONTENT_URI);
                //TODO: Тут можно вставить в очередь запись альбома на устройство
                getApp().downloadManager.checkoutAlbum(itemId);
            }
        } else if ("album_download".equals(type)) {
            //TODO: пока ничего не делаем
        } else if ("album_youtube".equals(type)) {
            //Проверим, что такой альбом есть
            ContentValues cv = findContentValues(itemId, Contract.ALBUM_CONTENT_URI);
            // findContentValues returns null when no row matches mongoID; the size check covers a
            // row copied with no columns.
            if (cv == null || cv.size() == 0) {
                TLog.e(this, "Can't find content values by id", itemId);
            } else {
                // Values are read by column name from the full row copied by findContentValues, so
                // these names must match the album table's columns.
                int albumId = cv.getAsInteger("albumID");
                String albumTitle = cv.getAsString("title");
                if (albumId != -1 && albumTitle != null) {
                    // The body is the two string resources joined by a space; only the first is
                    // formatted with the album title.
                    String notTitle = getResources().getString(R.string.notification_album_youtube_sent_part1, albumTitle);
                    String notMessage1 = getResources().getString(R.string.notification_album_youtube_sent_part2);
                    String notMessage = notTitle + " " + notMessage1;
                    //Источник данных для плейлиста
                    Intent openVideoGroup = new Intent(this, VideoGroupActivity.class);
                    // VideoGroupActivity receives the per-album content URI plus the local album
                    // id, not the remote one.
                    openVideoGroup.putExtra("baseUri", Contract.CONTENT_URI_BY_ALBUM);
                    openVideoGroup.putExtra("album_id", albumId);
                    sendNotification(albumTitle + " on YouTube", notMessage, notTitle, notMessage1, openVideoGroup);
                } else {
                    TLog.e(this, "Can't find album data", albumId, albumTitle);
                }
            }
        } else if ("record_youtube".equals(type)) {
            //Проверим, что такая запись есть
            ContentValues cv = findContentValues(itemId, Contract.RECORD_CONTENT_URI);
            if (cv == null || cv.size() == 0) {
                TLog.e(this, "Can't find content values by id", itemId);
            } else {
                int localId = cv.getAsInteger("recordID");
                String title = cv.getAsString("title");
                if (localId != -1 && title != null) {
                    String notTitle = getResources().getString(R.string.notification_record_youtube_sent_part1, title);
                    String notMessage1 = getResources().getString(R.string.notification_record_youtube_sent_part2);
                    String notMessage = notTitle + " " + notMessage1;
                    Intent openVideoGroup = new Intent(this, SaveRecordActivity.class);
                    openVideoGroup.putExtra("localId", localId);
                    sendNotification(title + " on YouTube", notMessage, notTitle, notMessage1, openVideoGroup);
                } else {
                    TLog.e(this, "Can't find record data", localId, title);
                }
            }
        } else if ("record_download".equals(type)) {
            //TODO: пока ничего не делаем
        }
    }

    private TogetherApplication getApp() {
        return TogetherApplication.getInstance();
    }

    /**
     * Меняет статус и обновляет запись в базе
     */
    private void changeStatus(String remoteId, Uri uri) {
        ContentValues cv = new ContentValues();
        // Only rows whose mongoID equals the push item id are updated; an update count other than
        // 1 is not logged.
        cv.put("status", 2);
        //Обновляем....
        int updated = getContentResolver().update(uri, cv, "mongoID=?", new String[]{remoteId});
        if (updated == 1) {
            TLog.d(this, "Status successfully updated");
        }
    }

    private int findLocalId(String remoteId, Uri uri) {
        int localId = -1;
        String idField;
        if (Contract.ALBUM_CONTENT_URI.equals(uri)) {
            // Aliasing the id column to _id lets the lookup below read one column name for either
            // table.
            idField = "albumID as _id";
        } else {
            idField = "recordID as _id";
        }

        // Only the first matching row is read; -1 means no match or a null cursor.
        Cursor c = getContentResolver().query(uri, new String[]{idField}, "mongoID=?", new String[]{remoteId}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                localId = c.getInt(c.getColumnIndex("_id"));
            }
            c.close();
        }
        return localId;
    }

    private ContentValues findContentValues(String remoteId, Uri uri) {
        ContentValues cv = null;
        Cursor c = getContentResolver().query(uri, null, "mongoID=?", new String[]{remoteId}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                cv = new ContentValues();
                // Copies every column of the first matching row; any further rows are ignored.
                DatabaseUtils.cursorRowToContentValues(c, cv);
            }
            c.close();
        }
        return cv;
    }

    /**
     * Put the message into a notification and post it.
     */
    private void sendNotification(String title, String msg, String additional1, String additional2, Intent openIntent) {
        // A null intent or empty message posts nothing.
        if (openIntent == null || msg == null || msg.isEmpty()) {
            return;
        }
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity and
        // overwrites its extras, matching how NOTIFICATION_ID replaces the notification itself.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher_notify)
                        .setContentTitle(title)
                        .setTicker(title)
                        .setStyle(new NotificationCompat.InboxStyle().addLine(additional1).addLine(additional2))
                        .setContentText(msg)
                        .setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
