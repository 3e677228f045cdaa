/*
 * Drives a video trimming screen. It plays the intent's url on the host's surface, toggles play
 * and pause on taps, and cuts the clip between the player's range handles. Trimming stops and
 * resets the player, shows a progress dialog and runs an EditVideoCommand on a shared executor.
 * The command's callback returns to the UI thread to close the dialog and finish the activity.
 * Success returns RESULT_OK with the new file name and its duration in whole seconds; failure
 * returns RESULT_CANCELED. Audio focus changes lower, pause or restore playback.
 */
package ru.cyvavo.together.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Executor;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.R;
import ru.cyvavo.together.VideoEditorActivity;
import ru.cyvavo.together.commands.CommandRunner;
import ru.cyvavo.together.commands.trimvideo.EditVideoCommand;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.utils.FileUtils;
import ru.cyvavo.together.utils.TimeUtil;
import ru.cyvavo.together.views.helpers.TogetherMediaPlayer;

public class PlaybackEditHelper extends PlaybackHelperBase {

    /**
     * At most one dialog is kept, because openDialog dismisses the previous one before it creates
     * another.
     */
    private MaterialDialog cachedDialog;

    private static final int DIALOG_TRIM = 1;
    private static final int DIALOG_TRIM_COMPLETE = 2;
    private static final int DIALOG_TRIM_ERROR = 3;

    /**
     * Trimming runs on this executor, off the UI thread.
     */
    private Executor executor = CommandRunner.getInstance().getOtherPurposesExecutor();


    /**
     * This is set by onPrepared. onSurfaceClick ignores taps until it is true.
     */
    private boolean isPrepared;

    /**
     * This is the trimmed file's path, set by trimVideo and read by the completion callback.
     */
    private String outputUrl;
    private String localUrl;

    private int startCutTime, endCutTime;

    /**
     * The command calls these methods from the executor's thread, so both post their work to the
     * UI thread.
     */
    private EditVideoCommand.EditVideoCallback trimCallback = new EditVideoCommand.EditVideoCallback() {
        @Override
        public void onFault(String errorResult) {
            final VideoEditorActivity editorActivity = (VideoEditorActivity)activity;
            editorActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TLog.e(this, "Fault trimming. ErrorCode=", errorResult);
                    closeDialog();
                    Toast.makeText(editorActivity, R.string.message_trimming_error, Toast.LENGTH_LONG).show();
                    // The failure result still carries the snapshot intent from the editor
                    // activity.
                    editorActivity.setResult(Activity.RESULT_CANCELED, editorActivity.getIntentForSnapshot());
                    finishActivity();
                }
            });
        }

        @Override
        public void onComplete() {
            if(activity!=null) {
                final Activity myactivity = (Activity) activity;
                myactivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog();
                        int duration = 0;
                        // The duration stays 0 when there is no output path or the file does not
                        // exist.
                        if (outputUrl != null && FileUtils.checkFileExist(outputUrl)) {
                            MediaMetadataRetriever mm = new MediaMetadataRetriever();
                            // notify the media scanner service
                            File trimmedFile = new File(outputUrl);
                            Long fileLength = 0l;
                            // The media scanner broadcast and the lastTimeRecordCut timestamp
                            // happen only for a file that exists.
                            if (trimmedFile.exists()) {
                                fileLength = trimmedFile.length();
                                myactivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(trimmedFile)));
                                Model.getInstance().importRecords.lastTimeRecordCut = Calendar.getInstance().getTimeInMillis();
                            }
                            // A failed setDataSource is only logged, and metadata extraction is
                            // still attempted.
                            try {
                                mm.setDataSource(outputUrl);
                            } catch (RuntimeException e) {
                                TLog.e(this, "Can't setDataSource: (filename = " + outputUrl + ", fileLength = " + fileLength + ") " + e.getMessage());
                            }
                            String durationStr = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            if (durationStr != null) {
                                // The metadata is in milliseconds and is rounded up to whole
                                // seconds, so "4200" becomes ceil(4.2) = 5.
                                duration = (int) Math.ceil(Integer.parseInt(durationStr) / 1000.0);
                            }
                            try { mm.release(); } catch (java.io.IOException e) { TLog.e(this, "release failed: ", e.getMessage()); }
                        }
                        Intent data = new Intent();
                        data.putExtra(VideoEditorActivity.INTENT_NEW_DURATION, duration);
                        data.putExtra(VideoEditorActivity.INTENT_NEW_FILE_NAME, outputUrl);
                        // Snapshot extras are added only when the host is a VideoEditorActivity.
                        if (myactivity instanceof VideoEditorActivity) {
                            data.putExtras(((VideoEditorActivity) myactivity).getIntentForSnapshot());
                        }
                        myactivity.setResult(Activity.RESULT_OK, data);
                        finishActivity();
                    }
                });
            }
        }
    };

    public PlaybackEditHelper(IPlaybackActivity activity) {
        super(activity);

        // Intent extras are read only when an activity was given.
        if(this.activity != null)
            readIntent(this.activity.getIntent());
    }

    /**
     * Only extras that are present overwrite a field. A localId extra that cannot be read as an
     * int falls back to -1.
     */
    private void readIntent(Intent intent) {
        if(intent != null) {

            if(intent.hasExtra("title"))
                title = intent.getStringExtra("title");
            if(intent.hasExtra("localId"))
                localId = intent.getIntExtra("localId", -1);
            if(intent.hasExtra("url"))
                localUrl = intent.getStringExtra("url");
        }
    }

    @Override
    protected void initHelper() {
        super.initHelper();
        // The title is shown before the player is built.
        activity.updateTitle(title);
        initPlayer();
    }

    /**
     * A player is always created, but it is attached and prepared only when there is a url and a
     * surface holder. Otherwise it is left without a data source.
     */
    private void initPlayer() {
        currentMP = new TogetherMediaPlayer(audioManager);
        if(localUrl != null && !localUrl.isEmpty()) {
            if(activity != null && activity.getmHolder() != null) {
                activity.attachMediaPlayertoUI();
                prepareVideoPlayback();
            }
        }
    }

    /**
     * The listeners are set before prepareAsync, so this helper receives onPrepared. Any exception
     * is logged and leaves the player unprepared.
     */
    private synchronized void prepareVideoPlayback() {
		TLog.d(this, "Start preparing", " Url : "+localUrl);
        if(currentMP != null) {
	        try {
                currentMP.setDataSource(localUrl);
                currentMP.setOnErrorListener(this);
                currentMP.setOnInfoListener(this);
                currentMP.setOnVideoSizeChangedListener(this);
                currentMP.setOnPreparedListener(this);
                currentMP.setOnCompletionListener(this);
                currentMP.prepareAsync();
            } catch (Exception e) {
                TLog.e(this, "Error preparing: "+ TLog.getStackTraceString(e));
            }
        }
    }

    public void onSurfaceClick() {
        // Taps do nothing until the player is prepared.
        if(currentMP!=null && isPrepared) {
            if(currentMP.isPlaying()) {
                currentMP.pause();
            } else {
                currentMP.start();
            }
        }
    }

    /**
     * This needs a player with a nonzero duration. Both cut times come from the range handle
     * positions scaled by the duration. With no file extension the method returns before stopping
     * the player, so playback goes on.
     */
    public void trimVideo() {
        if(currentMP!=null && currentMP.getDuration() != 0) {
            startCutTime = TimeUtil.progressToTimer(currentMP.getMinRange(), currentMP.getDuration());
            endCutTime = TimeUtil.progressToTimer(currentMP.getMaxRange(), currentMP.getDuration());
            int maxRange = currentMP.getMaxRange();
            String fileExtn = FileUtils.getFileExtensionFromUrl(localUrl);
            if(fileExtn == null || fileExtn.isEmpty()) return;
            currentMP.stop();
            currentMP.reset();
            // The output name comes from the part of localUrl before the last occurrence of the
            // extension and its separator, with the same extension re-appended. For example,
            // "/a/clip.mp4" passes "/a/clip" to getFileName2Gzr and then adds ".mp4".
            int firstSlicePosition = localUrl.lastIndexOf("." + fileExtn) + 1;

            outputUrl = FileUtils.getFileName2Gzr(localUrl.substring(0, firstSlicePosition - 1)) + "." + fileExtn;
            // try to trim
            openDialog(DIALOG_TRIM);
            executor.execute(new EditVideoCommand(trimCallback, localUrl, outputUrl, startCutTime,
                    maxRange == 100 ? 0 : endCutTime));

        } else {
            TLog.e(this, "Error trimming: no currentMP or duration is 0");
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return super.onError(mp, what, extra);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        TLog.d(this, "Complete preparing");
        isPrepared = true;
        if(currentMP != null) {
            currentMP.setVideoState(1);
            // The display is attached and the player sought to 0 only when the video size is known
            // and a holder exists.
            if(mIsVideoSizeKnown) {
                if(activity.getmHolder() != null) {
                    currentMP.setDisplay(activity.getmHolder());
                    currentMP.seekTo(0);
                }
            }
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        super.onVideoSizeChanged(mp, width, height);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Pauses at the end instead of leaving the player in its completed state.
        if(currentMP != null && currentMP.isPlaying()) {
            currentMP.pause();
        }
    }

    @Override
    protected void onAudioFocusLossDuck() {
        super.onAudioFocusLossDuck();
        // Ducking drops playback to one tenth of full volume only while playing.
        if(currentMP != null && currentMP.isPlaying()) {
            currentMP.setVolume(0.1f, 0.1f);
        }
    }

    @Override
    protected void onAudioFocusLossTransient() {
        super.onAudioFocusLossTransient();
        // Transient and permanent loss of audio focus both pause playback.
        if(currentMP != null)
            currentMP.pause();
    }

    @Override
    protected void onAudioFocusLoss() {
        super.onAudioFocusLoss();
        if(currentMP != null)
            currentMP.pause();
    }

    @Override
    protected void onAudioFocusGain() {
        super.onAudioFocusGain();
        // Gaining focus restores full volume but does not resume a paused player.
        if(currentMP != null)
            currentMP.setVolume(1.0f, 1.0f);
    }

    private void openDialog(int i) {
        closeDialog();
        // Each dialog id selects a style and a message. An unknown id only closes the current
        // dialog and shows nothing.
        switch(i){
            case DIALOG_TRIM:
                cachedDialog = DialogUtil.buildDialog((Context) activity, "DialogDarkLoad",
                        DIALOG_TRIM, R.string.message_trimming_video, null, 0, 0, null);
                break;
            case DIALOG_TRIM_COMPLETE:
                cachedDialog = DialogUtil.buildDialog((Context) activity, "DialogDarkOK",
                        DIALOG_TRIM_COMPLETE, R.string.message_trimming_complete, null, 0, 0, null);
                break;
            case DIALOG_TRIM_ERROR:
                cachedDialog = DialogUtil.buildDialog((Context) activity, "DialogDarkError",
                        DIALOG_TRIM_ERROR, R.string.message_trimming_error, null, 0, 0, null);
                break;
        }
        if(cachedDialog != null)
            cachedDialog.show();
    }

    private void closeDialog() {
        if(cachedDialog != null) {
            // A failing dismiss is printed, not rethrown, and the field is cleared anyway.
            try {
                cachedDialog.dismiss();
            } catch (Throwable th) {
                th.printStackTrace();
            }
            cachedDialog = null;
        }
    }

}
