/*
 * Merges the progress of several download tasks into one "Synchronization" notification.
 * onProgress stores each task's percentage by local id, and updateTotal sets how many items
 * remain; both recompute an average and repost. The average is taken over totalItems, not over the
 * tasks that have reported. Tapping the notification opens DownloadsActivity over its parent
 * stack, and once the item count is zero or less the notification is removed.
 */
package ru.cyvavo.together.manager.notify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.SparseIntArray;

import ru.cyvavo.together.DownloadsActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;

public class LoadingTasksNotificator {
    private static final int ID = 8946;
    private NotificationManager mNotifymanager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Local id to last reported percent; it is created on the first onProgress, so it can still be
     * null when updateTotal runs.
     */
    private SparseIntArray progressMap;
    private int totalItems;
    private int totalProgress;

    public LoadingTasksNotificator() {
    }

    public void onProgress(int localId, int taskProgress) {
        if (progressMap == null) {
            progressMap = new SparseIntArray();
        }
        // A task already at 100 that reports 0 is dropped rather than reset to 0; a missing key
        // reads as 0, so a new id always goes to put.
        if (progressMap.get(localId) == 100 && taskProgress == 0) {
            progressMap.delete(localId);
        } else {
            progressMap.put(localId, taskProgress);
        }
        recalculateTotalProgress();
        updateNotification();
    }

    public void updateTotal(int total) {
        this.totalItems = total;
        if (progressMap != null) {
            recalculateTotalProgress();
        }
        updateNotification();
    }

    private void recalculateTotalProgress() {
        totalProgress = 0;
        int tp;
        int key;
        for (int i = 0; i < progressMap.size(); i++) {
            key = progressMap.keyAt(i);
            tp = progressMap.get(key);
            totalProgress += tp;
        }
        if (totalItems == 0) {
            totalProgress = 0;
        } else {
            // Divides by totalItems, so tasks that have not reported count as 0: entries 50 and
            // 100 with totalItems 3 give 150 / 3 = 50. The zero check avoids dividing by zero.
            totalProgress = Math.round(((float) totalProgress / totalItems));
        }
    }

    private void updateNotification() {
        ensureBuilder();
        // 0 and 100 both hide the bar; anything between shows a determinate bar out of 100.
        if (totalProgress == 0 || totalProgress == 100) {
            mBuilder.setProgress(0, 0, false);
        } else {
            mBuilder.setProgress(100, totalProgress, false);
        }
        String items = totalItems == 1 ? " video" : " videos";
        mBuilder.setContentText("Remains to load " + totalItems + items);
        mNotifymanager.notify(ID, mBuilder.build());
        // Once nothing remains, the notification is posted and then cancelled in the same call, so
        // it disappears rather than staying at 0 videos.
        if (totalItems <= 0) {
            mNotifymanager.cancel(ID);
        }
    }

    private void ensureBuilder(){
        TogetherApplication app = TogetherApplication.getInstance();
        if(mNotifymanager==null)
            mNotifymanager= (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if(mBuilder==null){
            mBuilder = new NotificationCompat.Builder(app.getApplicationContext());
            mBuilder.setContentTitle("Synchronization");
            mBuilder.setSmallIcon(R.drawable.ic_launcher_notify);
            mBuilder.setAutoCancel(true);
            mBuilder.setOngoing(false);
            // Tapping the notification opens the downloads screen
            Intent resultIntent = new Intent(app.getApplicationContext(), DownloadsActivity.class);
            TaskStackBuilder mStackBuilder = TaskStackBuilder.create(app.getApplicationContext());
            mStackBuilder.addParentStack(DownloadsActivity.class);
            mStackBuilder.addNextIntent(resultIntent);
            // Built once per instance with request code 0; FLAG_CANCEL_CURRENT replaces any
            // existing matching PendingIntent.
            PendingIntent resultPendingIntent =
                    mStackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_CANCEL_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
        }
    }
}
