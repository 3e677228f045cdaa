/*
 * Posts an upload-complete notification whose title and text come from string resources, with the
 * record name formatted into the text. The builder made in the constructor is reused across calls,
 * and the notification manager is fetched again on each call.
 */
package ru.cyvavo.together.manager.notify;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import ru.cyvavo.together.R;

public class NotificationService {

    private static final int UPLOAD_COMPLETE_ID = 1;

    /**
     * Счетчик уведомлений, служит для их раздельного отображения, если они идут
     * один за другим
     */
    private static int uploadCompleteCounter = 0;
    private NotificationManager notificationManager;
    private Context            context;
    private NotificationCompat.Builder notifyBuilder;

    public NotificationService(Context context) {
        this.context = context;
        notifyBuilder = new NotificationCompat.Builder(context);
    }

    public void sendUploadComplete(String refcordName) {
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notifyBuilder
                .setContentTitle(
                        context.getResources().getString(R.string.notification_video_upload_title))
                .setContentText(
                        String.format(context.getResources().getString(
                                R.string.notification_video_upload_complete), refcordName))
                .setSmallIcon(R.drawable.ic_launcher);


        // The id is the counter plus 100; the counter is static and post-incremented, so calls get
        // 100, 101, 102 and so on across all instances, and each notification shows separately.
        notificationManager
                .notify(uploadCompleteCounter++ + UPLOAD_COMPLETE_ID * 100, notifyBuilder.build());
    }
}
