/*
 * Drives one status-bar notification that tracks composing an album into a movie. setAlbum opens a
 * run and stores the caller's hash as the current run key. Every later method ignores calls whose
 * hash differs, so updates from an earlier run cannot overwrite a newer one. The stage methods
 * only set a text prefix, and nothing appears until setProgress joins that prefix with a
 * percentage and reposts. setFail and setFinish end the run, and all methods share one lazily
 * built builder, so the title set in setAlbum stays on later updates.
 */
package ru.cyvavo.together.manager.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;

public class ComposeNotificator {
    /**
     * Every post uses this id, so each update replaces the previous compose notification instead
     * of adding another.
     */
    private static final int ID = 8945;
    private NotificationManager mNotifymanager;
    private NotificationCompat.Builder mBuilder;
    private String currentContentText;
    /**
     * Key of the run being shown; it starts at 0, so before any setAlbum only calls passing 0 are
     * accepted.
     */
    private int currentHash;

    public void setAlbum(String albumName, int hc){
        ensureBuilder();
        currentHash = hc;
        // Clears the previous run's stage prefix so the first progress line of this run does not
        // show it.
        currentContentText = null;
        mBuilder.setContentTitle("Composing '"+albumName+"'");
        mBuilder.setTicker("Composing '" + albumName + "'");
        mBuilder.setContentText("Preparing...");
        mBuilder.setProgress(0, 0, false);
        mBuilder.setOngoing(false);

        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotifymanager.notify(ID, notification);
    }

    public void startPreparingImage(int current, int sum, int hc){
        // Example: current 2 and sum 5 give "Process image (2 of 5) "; the trailing space
        // separates the percentage that setProgress appends.
        if(hc==currentHash)
            currentContentText = "Process image ("+current+" of "+sum+") ";
    }

    public void startPreparingVideo(int current, int sum, int hc){
        if(hc==currentHash)
            currentContentText = "Process video ("+current+" of "+sum+") ";
    }

    public void startAddingTransition(int current, int sum, int hc){
        if(hc==currentHash)
            currentContentText = "Adding transitions ("+current+" of "+sum+") ";
    }

    public void startCompilingMovie(int hc){
        if(hc==currentHash)
            currentContentText = "Process movie ";
    }

    public void setProgress(float progress, int hc){
        if(hc==currentHash) {
            ensureBuilder();
            int maxProgress = 100;
            // progress is a fraction: 0.374 rounds to 37, giving a bar at 37 of 100 and text such
            // as "Process image (2 of 5) 37 %".
            int sendProgress = Math.round(maxProgress * progress);
            mBuilder.setProgress(maxProgress, sendProgress, false);
            mBuilder.setContentText((currentContentText == null ? "" : currentContentText) + sendProgress + " %");
            // Ongoing only while progress is shown; setAlbum, setFail and setFinish set it back to
            // false.
            mBuilder.setOngoing(true);
            mNotifymanager.notify(ID, mBuilder.build());
        }
    }

    public void setFail(int hc){
        if(hc==currentHash) {
            ensureBuilder();
            currentContentText = null;
            mBuilder.setContentText("Process failed");
            mBuilder.setTicker("Process failed");
            mBuilder.setProgress(0, 0, false);
            mBuilder.setOngoing(false);
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotifymanager.notify(ID, notification);
        }
    }

    public void setFinish(int hc){
        if(hc==currentHash) {
            ensureBuilder();
            currentContentText = null;
            mBuilder.setContentText("Process completed successfully");
            mBuilder.setTicker("Process completed successfully");
            mBuilder.setProgress(0, 0, false);
            mBuilder.setOngoing(false);

            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotifymanager.notify(ID, notification);
        }
    }

    private void ensureBuilder(){
        TogetherApplication app = TogetherApplication.getInstance();
        if(mNotifymanager==null)
            mNotifymanager= (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if(mBuilder==null){
            mBuilder = new NotificationCompat.Builder(app.getApplicationContext());
            mBuilder.setSmallIcon(R.drawable.ic_launcher_notify);
            mBuilder.setAutoCancel(true);
        }
    }
}
