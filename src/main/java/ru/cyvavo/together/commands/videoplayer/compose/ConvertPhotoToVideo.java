/*
 * Turns one playlist photo into a video clip of the item's duration. run reads the duration, photo
 * path, EXIF angle and image bounds, copies a bundled empty video asset to dstMediaPath plus
 * _temp.mp4, and then calls transcode. setTranscodeParameters uses that copy as the source, trims
 * it to the duration, overlays the photo with a JPEG effect, and writes dstMediaPath plus .mp4.
 * Progress goes to the compose notificator keyed by albumHashCode, while start, done and error go
 * to photoListener with playListItemIndex. An exception before transcode is reported to
 * photoListener and ends run.
 */
package ru.cyvavo.together.commands.videoplayer.compose;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.IVideoEffect;
import com.intel.inde.mp.MediaFile;
import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.domain.Pair;
import com.intel.inde.mp.effects.jpeg.JpegMoveEffect;
import com.intel.inde.mp.effects.jpeg.JpegZoomEffect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.vo.PlayListData;
import ru.cyvavo.together.utils.bimap.BitmapUtils;

public class ConvertPhotoToVideo extends ComposerTranscodeCommand {
    private static final String RAW_PATH = "raw/";
    private com.intel.inde.mp.IProgressListener currentProgress = new IProgressListener() {
        @Override
        public void onMediaStart() {
            TLog.d(ConvertPhotoToVideo.this, "onMediaStart", playListItemIndex);
            if (photoListener != null) photoListener.onStart(playListItemIndex);
        }

        @Override
        public void onMediaProgress(float progress) {
            // Every link is checked for null because kill sets app to null.
            if (app != null && app.composeController != null && app.composeController.notificator != null) {
                app.composeController.notificator.setProgress(progress, albumHashCode);
            }
        }

        @Override
        public void onMediaDone() {
            TLog.d(ConvertPhotoToVideo.this, "onMediaDone", playListItemIndex);
            if (photoListener != null) photoListener.onDone(playListItemIndex);
        }

        @Override
        public void onMediaPause() {
            TLog.d(ConvertPhotoToVideo.this, "onMediaPause", playListItemIndex);
        }

        @Override
        public void onMediaStop() {
            TLog.d(ConvertPhotoToVideo.this, "onMediaStop", playListItemIndex);
        }

        @Override
        public void onError(Exception exception) {
            TLog.e(ConvertPhotoToVideo.this, "onError", playListItemIndex, TLog.getStackTraceString(exception));
            if (photoListener != null) photoListener.onError(playListItemIndex, exception);
        }
    };
    private IPrepareItemListener photoListener;
    protected int playListItemIndex;
    private com.intel.inde.mp.Uri bitmapUri;
    private float bitmapRatio;
    private long currentDuration = 0;
    private PlayListData.PlayListItem playListItem;
    private int albumHashCode;
    private int photoAngle;
    private boolean emptyVideoFailed;

    public ConvertPhotoToVideo(IProgressListener listener, String dstMediaPath, int playListItemIndex, PlayListData.PlayListItem playListItem, IPrepareItemListener photoListener, int albumHashCode) {
        super(listener, dstMediaPath);
        this.playListItemIndex = playListItemIndex;
        this.playListItem = playListItem;
        // This replaces the listener given to super, so the composer reports to currentProgress.
        this.progressListener = currentProgress;
        this.photoListener = photoListener;
        this.albumHashCode = albumHashCode;
    }

    @Override
    public void run() {
        // A null item makes run do nothing and notify no one.
        if (playListItem != null) {
            try {
                // Seconds to microseconds: a duration of 2.5 becomes 2500000.
                currentDuration = (long) (playListItem.duration * 1000000f);
                // snapshotLocalPath is appended straight to the external storage root, so it must
                // carry its own leading separator.
                String path = Environment.getExternalStorageDirectory().getPath() + playListItem.snapshotLocalPath;
                bitmapUri = new com.intel.inde.mp.Uri(path);
                mangeAngle(path);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels; if
                // decoding fails they are -1.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(bitmapUri.getString(), options);
                int bitmapInWidth = options.outWidth;
                int bitmapInHeight = options.outHeight;
                bitmapRatio = (float) bitmapInWidth / (float) bitmapInHeight;
            } catch (Exception e) {
                TLog.e(ConvertPhotoToVideo.this, TLog.getStackTraceString(e));
                if (photoListener != null) photoListener.onError(playListItemIndex, e);
                return;
            }
            // Landscape 1280x720, unlike the portrait size in AddTransitionToVideoCommand.
            videoWidthOut = 1280;
            videoHeightOut = 720;
            // Reset before each copy so that a flag left by an earlier run does not stop this one.
            emptyVideoFailed = false;
            copyEmptyVideo();
            if (emptyVideoFailed) return;
            try {
                transcode();
            } catch (Exception e) {
                TLog.e(ConvertPhotoToVideo.this, "Transcode failed for photo, index=", playListItemIndex, TLog.getStackTraceString(e));
                if (photoListener != null) photoListener.onError(playListItemIndex, e);
            }
        }
    }

    /**
     * Maps the EXIF orientation to the degrees given to the JPEG effect; because default shares
     * the NORMAL branch, flipped, transposed and unknown values all become 0.
     */
    private void mangeAngle(String path) {
        int exifOrientation = BitmapUtils.getFileExifOrientation(path);
        switch (exifOrientation) {
            default:
            case ExifInterface.ORIENTATION_NORMAL:
                photoAngle = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                photoAngle = 90;
            break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                photoAngle = 180;
            break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                photoAngle = 270;
            break;
        }
    }

    @Override
    protected void setTranscodeParameters() throws IOException {
        // The source is the copied empty video, and the paths differ only by suffix: /m/clip reads
        // /m/clip_temp.mp4 and writes /m/clip.mp4.
        com.intel.inde.mp.Uri sourceUri = new com.intel.inde.mp.Uri(dstMediaPath + "_temp.mp4");
        mediaComposer.addSourceFile(sourceUri);
        mediaComposer.setTargetFile(dstMediaPath + ".mp4");
        configureVideoEncoder(mediaComposer, videoWidthOut, videoHeightOut);
        configureAudioEncoder(mediaComposer);
        MediaFile mediaFile = mediaComposer.getSourceFiles().get(0);
        // Keeps only the span from 0 to currentDuration of the source.
        mediaFile.addSegment(new Pair<Long, Long>(0l, currentDuration));
        IVideoEffect effect;
        // Alternate zoom and move effects between neighbouring photos
        if (playListItemIndex % 2 == 0) {
            // The effect receives the clip length, output size and EXIF angle; factory here is the
            // one transcode has just created.
            effect = new JpegZoomEffect(currentDuration, bitmapUri, new com.intel.inde.mp.domain.Resolution(videoWidthOut, videoHeightOut), photoAngle, this.factory.getEglUtil());
        } else {
            effect = new JpegMoveEffect(currentDuration, bitmapUri, new com.intel.inde.mp.domain.Resolution(videoWidthOut, videoHeightOut), photoAngle, this.factory.getEglUtil());
        }
        if (effect != null) {
            effect.setSegment(new FileSegment(0, 0));
            mediaComposer.addVideoEffect(effect);
        }
    }


    /**
     * Copies only when the raw/ asset folder lists something; an empty listing skips the copy
     * without setting emptyVideoFailed, so transcode still runs on whatever the temp path holds.
     */
    private void copyEmptyVideo() {
        AssetManager assets = app.getAssets();
        try {
            String[] list = assets.list(RAW_PATH);
            if (list.length != 0) {
                copyFile("raw/empty_video.mp4");
            }
        } catch (IOException e) {
            emptyVideoFailed = true;
            TLog.e(ConvertPhotoToVideo.this, TLog.getStackTraceString(e));
            if (photoListener != null) photoListener.onError(playListItemIndex, e);
        }
    }

    /**
     * Null or empty arguments return without copying or flagging an error; an exception while
     * opening, reading or writing sets emptyVideoFailed and is reported to photoListener.
     */
    private void copyFile(String filename) {
        if (filename == null || filename.isEmpty() || dstMediaPath == null || dstMediaPath.isEmpty()) return;
        AssetManager assets = app.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assets.open(filename);
            File outFile = new File(dstMediaPath + "_temp.mp4");
            out = new FileOutputStream(outFile);
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();
        } catch (Exception e) {
            emptyVideoFailed = true;
            TLog.e(ConvertPhotoToVideo.this, "Failed creating file from photo", dstMediaPath);
            if (photoListener != null) photoListener.onError(playListItemIndex, e);
        } finally {
            // Closes both streams on every path, including after an exception part-way through the
            // copy.
            try { if (in != null) in.close(); } catch (IOException ignored) { }
            try { if (out != null) out.close(); } catch (IOException ignored) { }
        }

    }
}
