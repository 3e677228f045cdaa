/*
 * Re-encodes one video clip with a transition effect and then puts the result in place of the clip
 * on disk. The constructor fixes a 720x1280 output and sends composer events to an internal
 * listener. run calls the inherited transcode, which builds the composer and then calls
 * setTranscodeParameters. That method adds the source, a temp_-prefixed target, the encoders and
 * at most one effect, chosen by effectId and start. The slide and zoom effects need a still from
 * the clip whose numeric file name is one higher, which getSnapshot makes. When the composer
 * finishes, the source is deleted, the temporary output is renamed onto its path, and the caller
 * is told the index.
 */
package ru.cyvavo.together.commands.videoplayer.compose;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.effects.FadeInEffect;
import com.intel.inde.mp.effects.FadeOutEffect;
import com.intel.inde.mp.effects.jpeg.JpegSlideInLeftEffect;
import com.intel.inde.mp.effects.jpeg.JpegZoomCenterEffect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.utils.FileUtils;
import ru.cyvavo.together.utils.bimap.BitmapUtils;

public class AddTransitionToVideoCommand extends ComposerTranscodeCommand {

    /**
     * Prepended to the target file name so the output goes to a separate file, which onMediaDone
     * later moves onto the source path.
     */
    private static final String PREFIX_TEMP = "temp_";

    private String srcMediaPath;

    private int effectId;
    private int index;
    private boolean start;
    /**
     * Created in the constructor and used for MediaFileInfo and for the effects' EGL utilities; it
     * hides the inherited factory field, which transcode sets separately.
     */
    private com.intel.inde.mp.android.AndroidMediaObjectFactory factory;
    protected final Uri MEDIA_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    protected  final String[] PROJECTION = new String[] {
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.TITLE,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
    };


    public AddTransitionToVideoCommand(String dstMediaPath, String srcMediaPath, int index, int effectId, IPrepareItemListener addTextListener, boolean start) {
        super(null, dstMediaPath);
        // Field initializers run after super() and before this body, so currentProgress already
        // exists here; the base class hands progressListener to the composer inside transcode.
        progressListener = currentProgress;
        addEffectListener = addTextListener;
        this.srcMediaPath = srcMediaPath;

        this.effectId = effectId;
        this.start = start;
        this.index = index;
        // Portrait output size; setTranscodeParameters uses it for the encoder and for the JPEG
        // effect resolution.
        videoWidthOut = 720;
        videoHeightOut = 1280;
        factory = new com.intel.inde.mp.android.AndroidMediaObjectFactory(app.getApplicationContext());
        detectVideoResolution();
    }

    private final void detectVideoResolution() {
    }

    private IProgressListener currentProgress = new IProgressListener() {
        @Override
        public void onMediaStart() {
            TLog.d(AddTransitionToVideoCommand.this, "onMediaStart with effect overlay");
            if (addEffectListener != null) addEffectListener.onStart(index);
        }

        @Override
        public void onMediaProgress(float progress) {
        }

        @Override
        public void onMediaDone() {
            TLog.d(AddTransitionToVideoCommand.this, "onMediaDone");
            // The source is deleted first, then the temp_ output is renamed onto the source path,
            // so callers keep using the original path for the finished clip; by now dstMediaPath
            // holds the rewritten temp_ name.
            File src = new File(AddTransitionToVideoCommand.this.srcMediaPath);
            src.delete();
            File dst = new File(AddTransitionToVideoCommand.this.dstMediaPath);
            dst.renameTo(src);
            if (addEffectListener != null) addEffectListener.onDone(index);
        }

        @Override
        public void onMediaPause() {
            TLog.d(AddTransitionToVideoCommand.this, "onMediaPause");
        }

        @Override
        public void onMediaStop() {
            TLog.d(AddTransitionToVideoCommand.this, "onMediaStop");
        }

        @Override
        public void onError(Exception exception) {
            TLog.d(AddTransitionToVideoCommand.this, "transition error");
            exception.printStackTrace();
            if (addEffectListener != null) addEffectListener.onError(index, exception);
        }
    };
    private IPrepareItemListener addEffectListener;

    /**
     * Exceptions thrown before the composer starts, including those from setTranscodeParameters,
     * getSnapshot and getNextVideoPath, reach the listener here; errors the composer reports
     * arrive through currentProgress.onError instead.
     */
    @Override
    public void run() {
        try {
            transcode();
        } catch (Exception e) {
            TLog.e(this, "Transcode failed for video", TLog.getStackTraceString(e));
            if (addEffectListener != null) addEffectListener.onError(index, e);
        }
    }

    @Override
    protected void setTranscodeParameters() throws IOException {
        com.intel.inde.mp.Uri sourceUri = new com.intel.inde.mp.Uri(srcMediaPath);
        mediaComposer.addSourceFile(sourceUri);

        File dstFile = new File(dstMediaPath);
        // Example: /data/v/3.mp4 becomes /data/v/temp_3.mp4, and dstMediaPath keeps the new name
        // for onMediaDone.
        dstMediaPath = dstFile.getAbsolutePath().replace(dstFile.getName(), PREFIX_TEMP + dstFile.getName());
        dstFile = new File(dstMediaPath);

        mediaComposer.setTargetFile(dstFile.getAbsolutePath());
        TLog.e(this, "is start? " + start + ", videoWidth = " + videoWidthOut + ", videoHeight = " + videoHeightOut);
        configureVideoEncoder(mediaComposer, videoWidthOut, videoHeightOut);
        configureAudioEncoder(mediaComposer);

        // Reads the source duration in microseconds, which bounds every effect segment below.
        com.intel.inde.mp.MediaFileInfo info = new com.intel.inde.mp.MediaFileInfo(factory);
        info.setFileName(srcMediaPath);

        com.intel.inde.mp.IVideoEffect effect = null;


        // Only ids 1, 3 and 4 add an effect, and any other id leaves effect null so the clip is
        // only re-encoded; with start false all three ids use a fade-in over the whole clip.
        switch (effectId) {
            case 1:
                if (start) {
                    // Id 1 with start set spans the full clip, from 0 to its duration.
                    effect = new FadeOutEffect(0, this.factory.getEglUtil());
                    effect.setSegment(new FileSegment(0, info.getDurationInMicroSec()));
                } else {
                    effect = new FadeInEffect(0, this.factory.getEglUtil());
                    effect.setSegment(new FileSegment(0, info.getDurationInMicroSec()));
                }
                break;
            case 3:
                if (start) {
                    com.intel.inde.mp.Uri bitmapUri = getSnapshot();
                    // A missing snapshot is thrown as FileNotFoundException, which ends the
                    // transcode before the composer starts.
                    if (bitmapUri == null) {
                        throw new FileNotFoundException();
                    }
                    effect = new JpegSlideInLeftEffect(1000000, bitmapUri, new com.intel.inde.mp.domain.Resolution(videoWidthOut, videoHeightOut), 0, this.factory.getEglUtil());
                    // Segment bounds are microseconds, so the effect covers the clip's last
                    // second: for a six-second clip that is 5000000 to 6000000, and a clip shorter
                    // than one second gives a negative start.
                    effect.setSegment(new FileSegment(info.getDurationInMicroSec() - 1000000, info.getDurationInMicroSec()));
                } else {
                    effect = new FadeInEffect(0, this.factory.getEglUtil());
                    effect.setSegment(new FileSegment(0, info.getDurationInMicroSec()));
                }
                break;
            case 4:
                if (start) {
                    com.intel.inde.mp.Uri bitmapUri = getSnapshot();
                    if (bitmapUri == null) {
                        throw new FileNotFoundException();
                    }
                    // Same last-second placement as case 3, using JpegZoomCenterEffect in place of
                    // the slide-in.
                    effect = new JpegZoomCenterEffect(1000000, bitmapUri, new com.intel.inde.mp.domain.Resolution(videoWidthOut, videoHeightOut), 0, this.factory.getEglUtil());
                    effect.setSegment(new FileSegment(info.getDurationInMicroSec() - 1000000, info.getDurationInMicroSec()));
                } else {
                    effect = new FadeInEffect(0, this.factory.getEglUtil());
                    effect.setSegment(new FileSegment(0, info.getDurationInMicroSec()));
                }
                break;
        }
        if (effect != null) {
            mediaComposer.addVideoEffect(effect);
        }
    }

    /**
     * Returns a library Uri to a still from the next clip, or null when srcMediaPath does not
     * exist, no frame can be obtained, or the still cannot be written; the MediaStore thumbnail is
     * tried first and the retriever frame only as a fallback.
     */
    private final com.intel.inde.mp.Uri getSnapshot() {
        boolean fileExist = FileUtils.checkFileExist(srcMediaPath);
        if (!fileExist) return null;
        // Non-numeric or dotless file names throw from here uncaught, ending the transcode through
        // run.
        String nextVideoPath = getNextVideoPath();
        Bitmap bmp = null;
        Cursor cursor = queryByVideoUrl(nextVideoPath);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first matching row's _ID is used to ask for the thumbnail.
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                bmp = BitmapUtils.createThumb(TogetherApplication.getInstance().getContentResolver(), id);
            }
            cursor.close();
        }
        if (bmp == null) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(nextVideoPath);
                mediaMetadataRetriever.setDataSource(inputStream.getFD());
                // Android allows closing the descriptor once setDataSource returns, so the stream
                // is closed before the frame is fetched; the finally block closes it again if an
                // earlier step threw.
                inputStream.close();
                // At time 0 with OPTION_CLOSEST_SYNC this yields the sync frame nearest the start. A
                // failed setDataSource above skips this call.
                bmp = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (Throwable t) {
                TLog.e(this, "Can't setDataSource: (filename = " + nextVideoPath + ") " + t.getMessage());
            } finally {
                if (inputStream != null) {
                    try { inputStream.close(); } catch (IOException e) { TLog.e(this, "close failed: ", e.getMessage()); }
                }
            }
            // Runs on every fallback path, whether or not a frame was obtained.
            try { mediaMetadataRetriever.release(); } catch (java.io.IOException e) { TLog.e(this, "release failed: ", e.getMessage()); }
        }
        if (bmp != null) {
            File videoFile = new File(nextVideoPath);
            // The still is written beside the next clip, e.g. /v/4.mp4 gives /v/snapshot_4.mp4; an
            // existing file of that name is not recreated and is passed straight to
            // storeBitmapToFile.
            File snapShotFile = new File(videoFile.getAbsolutePath().replace(videoFile.getName(), "snapshot_" + videoFile.getName()));
            try {
                if (!snapShotFile.exists()) {
                    snapShotFile.createNewFile();
                }
                BitmapUtils.storeBitmapToFile(bmp, snapShotFile);
            } catch (Throwable t) {
                t.printStackTrace();
                // A failed write is treated as having no snapshot.
                return null;
            }

            com.intel.inde.mp.Uri uri = new com.intel.inde.mp.Uri(snapShotFile.getAbsolutePath());
            return uri;
        }
        return null;
    }

    /**
     * Adds one to the numeric part before the first dot, so /v/3.mp4 gives /v/4.mp4; only the
     * first two dot-separated parts survive, so 3.a.mp4 gives 4.a.
     */
    private final String getNextVideoPath() {
        File currentFile = new File(srcMediaPath);
        String fullFileName = currentFile.getName();
        String[] splittedData = fullFileName.split("\\.");
        String fileName = splittedData[0];
        int number = Integer.valueOf(fileName);
        String localPath = srcMediaPath.replace(fullFileName, (number + 1) + "." + splittedData[1]);
        return localPath;
    }

    /**
     * Matches MediaStore video rows whose DATA column equals the path exactly; the returned cursor
     * may be null, and the caller closes it.
     */
    private final Cursor queryByVideoUrl(String localPath) {
        Uri uri = MEDIA_CONTENT_URI;
        String selection = MediaStore.Video.VideoColumns.DATA + "=?";
        String[] args = new String[]{localPath};
        Cursor query = TogetherApplication.getInstance().getContentResolver().query(uri, PROJECTION, selection, args, null);
        return query;
    }
}
