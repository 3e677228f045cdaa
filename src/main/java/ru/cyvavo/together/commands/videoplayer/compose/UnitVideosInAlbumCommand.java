/*
 * Joins the videos of an album playlist into one output file, first adding the album's stored
 * transitions to individual items. On the first run() it works out a shared output resolution,
 * then reads the transition rows and builds one AddTransitionToVideoCommand per affected item,
 * keyed by a running index. If no commands were built it transcodes straight away. Otherwise it
 * starts the lowest-keyed command, and the shared listener removes each finished command, reports
 * progress and starts the next one. When none remain, the listener calls run() again, which does
 * the join; kill() and any command error stop and discard all pending commands.
 */
package ru.cyvavo.together.commands.videoplayer.compose;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.SparseArray;

import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.MediaFileInfo;
import com.intel.inde.mp.Uri;
import com.intel.inde.mp.VideoFormat;
import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.domain.Resolution;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.vo.PlayListData;

public class UnitVideosInAlbumCommand extends ComposerTranscodeCommand {

    /**
     * Keyed by command index. SparseArray keeps its keys sorted, so keyAt(0) is always the lowest
     * pending index and commands run in creation order. Finished commands are deleted, so size()
     * is the number still pending.
     */
    private SparseArray<AddTransitionToVideoCommand> videoItemsCommands = new SparseArray<AddTransitionToVideoCommand>();

    private int albumHashCode;
    private int localAlbumId;

    /**
     * Denominator for progress and step numbers. run() resets it from the number of commands
     * actually built, not from the number of transition rows.
     */
    private int totalCommandsCount;
    /**
     * run() is entered a second time from the listener once every transition is done, and this
     * flag keeps prepare() from reading the transitions again.
     */
    private boolean mWasPrepaired = false;
    /**
     * Set just before checkFinish re-enters run() for the final join, so later empty-array checks
     * go to onMediaDone instead of joining again.
     */
    private boolean mWasTranscoded = false;
    /**
     * Set by prepare() when resolution probing or transition setup throws; run() then stops, and
     * the listener has already been given the error.
     */
    private boolean mPrepareFailed = false;

    protected ArrayList<PlayListData.PlayListItem> playlist;

    public UnitVideosInAlbumCommand(int albumId,IProgressListener progressListener, String dstMediaPath,
                                    ArrayList<PlayListData.PlayListItem> playlist,int hashcode) {
        super(progressListener, dstMediaPath);

        albumHashCode = hashcode;
        localAlbumId = albumId;
        this.playlist = playlist;
    }

    @Override
    public void run() {
        // Null or empty playlist returns without any listener callback.
        if (playlist==null || playlist.size()==0)
            return;

        if (!mWasPrepaired) {
            mWasPrepaired=true;
            prepare();
        }
        if (mPrepareFailed)
            return;

        // A transition between two items yields two commands, so this can exceed the row count. On
        // re-entry after all commands finish, this is 0, which sends control to transcode().
        totalCommandsCount = videoItemsCommands.size();

        // в случае если не надо добавлять переходы (пустые данные) то запускаем перекодировку-склейку
        // иначе запускаем первую команду добавления перехода
        if (totalCommandsCount==0) {
            try {
                transcode();
            } catch (Exception e) {
                TLog.e(this, "Failed to union videos", TLog.getStackTraceString(e));
                if (progressListener != null)
                    progressListener.onError(e);
            }
        }
        else {
            app.composeController.notificator.startAddingTransition(1,totalCommandsCount,albumHashCode);
            app.composeController.notificator.setProgress(0f,albumHashCode);
            // Only the first command is started here; each later one is started by checkFinish
            // after its predecessor reports done, so the commands run one at a time.
            videoItemsCommands.get(videoItemsCommands.keyAt(0)).run();
        }
    }

    @Override
    protected void prepare() {
        try {
            calculateOutResolution();
            applyTransitionsToAlbum();
        } catch (Exception e) {
            mPrepareFailed = true;
            TLog.e(this, TLog.getStackTraceString(e));
            if (progressListener != null)
                progressListener.onError(e);
        }
    }

    // вычисление общего разрешения для всех видео (берем разрешение от большинства добавленных видео)
    // для этого перебираем параметры и смотрим у какого количества видео одинаковые разрешения
    protected void calculateOutResolution() throws Exception {
        // One MediaFileInfo is reused, pointed at each playlist file in turn to read its video
        // frame size.
        MediaFileInfo mediaFileInfo = new MediaFileInfo(new AndroidMediaObjectFactory(app.getApplicationContext()));
        Uri nextUri;
        Resolution nextResolution;
        Map<Resolution, Integer> dimentions = new HashMap<Resolution, Integer>();

        for (int i = 0; i < playlist.size(); i++) {
            nextUri = new Uri(playlist.get(i).localPath);
            mediaFileInfo.setUri(nextUri);
            nextResolution = ((VideoFormat) mediaFileInfo.getVideoFormat()).getVideoFrameSize();
            // Counts how many files share each resolution, e.g. 1280x720, 1280x720, 640x480 gives
            // {1280x720=2, 640x480=1}.
            if (dimentions.get(nextResolution) == null)
                dimentions.put(nextResolution, Integer.valueOf(1));
            else
                dimentions.put(nextResolution, Integer.valueOf(dimentions.get(nextResolution).intValue() + 1));
        }

        // определяем выходное разрешение на которое будем перекодировать
        // определение по большинству
        if (dimentions.keySet() == null || (dimentions.keySet().size() == 0)) {
            // The map is empty only when the playlist has no items, so the input resolution is
            // kept.
            videoWidthOut = videoWidthIn;
            videoHeightOut = videoHeightIn;
        } else {
            int maxValue = 0;
            Resolution maxResolution = null;
            for (Resolution res : dimentions.keySet()) {
                // With >= a tie goes to whichever key is visited last, and HashMap iteration order
                // is unspecified. In the example above 1280x720 wins with count 2; with one
                // 1280x720 and one 640x480, either could win.
                if (dimentions.get(res) >= maxValue) {
                    maxResolution = res;
                    maxValue = dimentions.get(res);
                }
            }
            if (maxResolution != null) {
                videoWidthOut = maxResolution.width();
                videoHeightOut = maxResolution.height();
            } else { // по умолчанию берем входное разрешение
                videoWidthOut = videoWidthIn;
                videoHeightOut = videoHeightIn;
            }
        }
        TLog.d(this,"Final album resolution is ",videoWidthOut,"x",videoHeightOut);
    }

    // читаем таблицу переходов для данного альбома
    // далее определяем для переходов их целевое видео
    // возможно указан непосредственно первый или последний элементы плейлиста
    private void applyTransitionsToAlbum() {
        ContentResolver imageACR = TogetherApplication.getInstance().getContentResolver();
        android.net.Uri uri = Contract.ALBUM_TRANSITION_CONTENT_URI;
        // Rows come in ascending transition_index order, so command indices follow playlist order.
        Cursor transitions = imageACR.query(uri, null, "albumID=?",
                new String[] {""+localAlbumId}, "transition_index ASC");
        try {
        if (transitions != null && transitions.moveToFirst()) {
            totalCommandsCount = transitions.getCount();
            // One ContentValues is reused; each row's columns overwrite the previous row's values.
            ContentValues cv = new ContentValues();
            int commandIndex = 0;
            for (int i = 0; i < transitions.getCount(); i++) {
                transitions.moveToPosition(i);
                DatabaseUtils.cursorRowToContentValues(transitions, cv);
                int index = cv.getAsInteger("transition_index");
                int transitionType = cv.getAsInteger("transition");

                // determine where to place transition - in front or at the end of video
                if (index == Integer.MAX_VALUE) {
                    // Integer.MAX_VALUE marks a transition after the whole album; it is added to
                    // the last item with atStart false.
                    applyTransitionToItem(playlist.get(playlist.size()-1),commandIndex++,transitionType,false);
                }
                else if (index == 0) {
                    // Index 0 puts the transition on the first item with atStart true.
                    applyTransitionToItem(playlist.get(index),commandIndex++,transitionType,true);
                }
                else {
                    // Index k gives a command for item k-1 (atStart true) and, if item k exists,
                    // one for item k (atStart false). For example, index 2 in a three-item list
                    // touches items 1 and 2. An index past size()+... above the list makes
                    // playlist.get throw, which prepare() catches and turns into mPrepareFailed.
                    applyTransitionToItem(playlist.get(index-1),commandIndex++,transitionType,true);
                    if (index < playlist.size())
                        applyTransitionToItem(playlist.get(index),commandIndex++,transitionType,false);
                }
            }
        }
        else
            totalCommandsCount = 0;
        } finally {
            if (transitions != null)
                transitions.close();
        }
    }

    private final void applyTransitionToItem(PlayListData.PlayListItem item,int commandInd,int transition,boolean atStart) {
        AddTransitionToVideoCommand cmd =
                new AddTransitionToVideoCommand(item.localPath, item.localPath,commandInd,transition,mTransitionsListener,atStart);
        videoItemsCommands.put(commandInd, cmd);
    }

    /**
     * Shared by every transition command; the index it receives is the command's key in
     * videoItemsCommands.
     */
    private IPrepareItemListener mTransitionsListener = new IPrepareItemListener() {
        @Override
        public void onStart(int index) {
            TLog.d(UnitVideosInAlbumCommand.this, "onStart, index=",index);
        }

        @Override
        public void onError(int index, Exception e) {
            TLog.d(UnitVideosInAlbumCommand.this, "onError, index=",index);
            // One failing command kills every pending one and clears the array before the error is
            // forwarded.
            releaseAll();
            if (progressListener != null) {
                progressListener.onError(e);
            }
        }

        @Override
        public void onDone(int index) {
            // Completions arriving after kill() are ignored, so no progress is reported and no
            // next command is started.
            if (!getKilled()) {
                TLog.d(UnitVideosInAlbumCommand.this, "onDone, index=",index);
                videoItemsCommands.delete(index);
                // For example, with 4 commands and 3 left after this delete, progress is 1 - 3/4 =
                // 0.25.
                float progress = 1.0f - (float) videoItemsCommands.size() / totalCommandsCount;
                if (progressListener!=null)
                    progressListener.onMediaProgress(progress);

                checkFinish();
            }
        }

        private void checkFinish() {
            if (videoItemsCommands.size()==0) {
                if (!mWasTranscoded) {
                    mWasTranscoded = true;
                    // Re-enters run(): prepare is skipped, and since the array is empty,
                    // totalCommandsCount becomes 0, so the join transcode starts.
                    run();
                }
                else {
                    if (progressListener != null) {
                        progressListener.onMediaDone();
                    }
                }
            }
            else {
                // next step
                app.composeController.notificator.startAddingTransition(totalCommandsCount-videoItemsCommands.size()+1,totalCommandsCount,albumHashCode);
                // Step and progress for the next command: with 4 total and 3 pending, it announces
                // step 2 of 4 with progress 0.25.
                float progress = (float)(totalCommandsCount-videoItemsCommands.size())/totalCommandsCount;
                app.composeController.notificator.setProgress(progress, albumHashCode);
                videoItemsCommands.get(videoItemsCommands.keyAt(0)).run();
            }
        }
    };

    @Override
    protected void setTranscodeParameters() throws IOException {
        Uri nextUri;
        // The first item is added before the target and encoders are set, and the remaining items
        // are appended in playlist order. The encoder uses the majority resolution from
        // calculateOutResolution.
        String path = playlist.get(0).localPath;
        nextUri = new Uri(path);
        mediaComposer.addSourceFile(nextUri);
        mediaComposer.setTargetFile(dstMediaPath);
        configureVideoEncoder(mediaComposer, videoWidthOut, videoHeightOut);
        configureAudioEncoder(mediaComposer);

        for (int i = 1; i < playlist.size(); i++) {
            nextUri = new Uri(playlist.get(i).localPath);
            mediaComposer.addSourceFile(nextUri);
        }
    }

    @Override
    public void kill() {
        super.kill();
        // Pending commands are killed and cleared, and the listener gets an error even when
        // nothing was running.
        releaseAll();

        if (progressListener != null) {
            progressListener.onError(new Exception("UnitVideos process was killed"));
        }
    }

    private void releaseAll() {
        // Each pending command is killed, then the array is cleared, so the count the listener
        // relies on drops to zero.
        if (videoItemsCommands.size()!=0) {
            for (int i = 0;i < videoItemsCommands.size();i++) {
                int key = videoItemsCommands.keyAt(i);
                AddTransitionToVideoCommand cmd = videoItemsCommands.get(key);
                if (cmd!=null)
                    cmd.kill();
            }
            videoItemsCommands.clear();
        }
    }
}
