/*
 * Burns a sticker image into a video, first rotating the source upright through RotateVideoCommand
 * when its metadata reports a nonzero rotation. run reads the rotation and either starts the
 * rotate command or goes straight to the overlay transcode. Both steps report into the single
 * currentProgress listener, whose onMediaDone in the rotation phase starts the overlay pass.
 * setTranscodeParameters sets up mediaComposer: it picks the rotated temp file as source once
 * rotation has started, adds the sticker PNG as an animated or static effect, and limits it to the
 * overlay's time segment. currentFase and doubleProgress carry the phase between these callbacks.
 */
package ru.cyvavo.together.commands.videoplayer.compose;

import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.IVideoEffect;
import com.intel.inde.mp.MediaFileInfo;
import com.intel.inde.mp.Uri;
import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.effects.png.PngFadeInEffect;
import com.intel.inde.mp.effects.png.PngFadeInLeftEffect;
import com.intel.inde.mp.effects.png.PngMoveFromBottomEffect;
import com.intel.inde.mp.effects.png.PngMoveFromLeftEffect;
import com.intel.inde.mp.effects.png.PngOverlayEffect;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.utils.ContentResolverUtils;
import ru.cyvavo.together.utils.FileUtils;
import ru.cyvavo.together.views.fragments.StickersFragment;

public class AddStickerToVideoCommand extends ComposerTranscodeCommand {
    /**
     * Phase values for currentFase; its initial 0 means run has not yet chosen a phase, and the
     * listener callbacks then take no phase-specific branch.
     */
    private static final int FASE_ROTATION = 1;
    private static final int FASE_TEXT = 2;

    private ICustomProgressListener addTextListener;
    private StickersFragment.StickerOverlay stickerOverlay;


    private int currentFase = 0;
    private RotateVideoCommand rotateCmd;
    /**
     * Set when the rotation phase reports its start; it moves the overlay pass onto the upper half
     * of the progress scale and makes setTranscodeParameters read the rotated temp file instead of
     * the original.
     */
    private boolean doubleProgress = false;
    /**
     * Base name of the rotated intermediate; the file itself is read and deleted at this name plus
     * ".mp4".
     */
    private String tempRotatedPath;


    public AddStickerToVideoCommand(StickersFragment.StickerOverlay stickerOverlay, ICustomProgressListener listener) {
        super(null, stickerOverlay.dstPath);
        // currentProgress is an instance field initializer, which Java runs after super returns
        // and before this body, so it is already built here; the same object is later handed to
        // RotateVideoCommand, so both steps share one listener.
        this.progressListener = currentProgress;
        this.addTextListener = listener;
        this.stickerOverlay = stickerOverlay;

    }

    @Override
    public void run() {
        int rotation = 0;

        //узнаем поворот исходного видео
        try {
            // Any failure while reading the rotation ends the command here with onError, before
            // any file is written.
            MediaFileInfo fileInfo = new MediaFileInfo(new AndroidMediaObjectFactory(app.getApplicationContext()));
            fileInfo.setFileName(stickerOverlay.contentSourcePath);
            rotation = fileInfo.getRotation();
        } catch (Exception e) {
            TLog.e(this, "InitInputFileInfo exception: ", TLog.getStackTraceString(e));
            if (addTextListener != null) {
                addTextListener.onError(e);
            }
            return;
        }

        //повернуть видео если нужно
        if (rotation != 0) {
            currentFase = FASE_ROTATION;
            // The current time in milliseconds makes the name differ between runs that share a
            // destination path.
            tempRotatedPath = dstMediaPath + "tempRotated" + Calendar.getInstance().getTimeInMillis();
            rotateCmd = new RotateVideoCommand(null, currentProgress, stickerOverlay.contentSourcePath, tempRotatedPath);
            // The overlay pass is not started here; currentProgress.onMediaDone starts it once the
            // rotation reports completion.
            rotateCmd.run();
        } else {
            currentFase = FASE_TEXT;
            if (rotation == 90 || rotation == 270) {
                videoWidthOut = 720;
                videoHeightOut = 1280;
            } else {
                videoWidthOut = 1280;
                videoHeightOut = 720;
            }

            textTranscode();
        }
    }

    /**
     * Runs the overlay transcode and turns a thrown exception into temp-file cleanup plus onError
     * on the caller's listener.
     */
    private void textTranscode() {
        try {
            transcode();
        } catch (Exception e) {
            TLog.e(this, "Transcode failed for video", TLog.getStackTraceString(e));
            deleteTempRotatedFile();
            if (addTextListener != null) {
                addTextListener.onError(e);
            }
        }
    }

    private IProgressListener currentProgress = new IProgressListener() {
        @Override
        public void onMediaStop() {
            TLog.d(AddStickerToVideoCommand.this, "onMediaStop");
        }

        @Override
        public void onMediaStart() {
            // onStart reaches the caller once: the rotation phase sends it and sets
            // doubleProgress, so the later overlay start is swallowed; without rotation the
            // overlay start sends it.
            if (currentFase == FASE_ROTATION) {
                TLog.d(AddStickerToVideoCommand.this, "onMediaStart with rotation");
                doubleProgress = true;
                if (addTextListener != null) {
                    addTextListener.onStart();
                }
            } else {
                TLog.d(AddStickerToVideoCommand.this, "onMediaStart with text overlay");
                if (!doubleProgress && addTextListener != null) {
                    addTextListener.onStart();
                }
            }
        }

        @Override
        public void onMediaProgress(float progress) {
            // Maps both steps onto one 0..1 scale: rotation progress 0.6 becomes 0.3, and after a
            // rotation, overlay progress 0.4 becomes 0.5 + 0.2 = 0.7. Without rotation the value
            // passes through unchanged.
            float calculatedProgress = progress;
            if (currentFase == FASE_ROTATION) {
                calculatedProgress /= 2f;
            } else if (currentFase == FASE_TEXT && doubleProgress) {
                calculatedProgress = 0.5f + (progress / 2f);
            }

            if (addTextListener != null) {
                addTextListener.onProgress(calculatedProgress);
            }
        }

        @Override
        public void onMediaPause() {
            TLog.d(AddStickerToVideoCommand.this, "onMediaPause");
        }

        @Override
        public void onMediaDone() {
            if (currentFase == FASE_ROTATION) {
                // The phase is switched before the overlay transcode starts, so that pass's own
                // callbacks are read as the second half.
                currentFase = FASE_TEXT;
                //передать в транскодинг ширину и высоту повернутого видео
                if (rotateCmd != null) {
                    // The rotated output size replaces videoWidthOut and videoHeightOut, which run
                    // sets only on the no-rotation path.
                    videoWidthOut = rotateCmd.videoWidthOut;
                    videoHeightOut = rotateCmd.videoHeightOut;
                }
                textTranscode();
            } else if (currentFase == FASE_TEXT) {
                TLog.d(AddStickerToVideoCommand.this, "onMediaDone");
                deleteTempRotatedFile();

                if (addTextListener != null) {
                    addTextListener.onDone();
                }
            }
        }

        @Override
        public void onError(Exception e) {
            TLog.e(AddStickerToVideoCommand.this, "onError", TLog.getStackTraceString(e));
            // Either phase drops the temp file; only an overlay failure also deletes the partly
            // written destination.
            if (currentFase == FASE_ROTATION) {
                deleteTempRotatedFile();
                if (addTextListener != null) {
                    addTextListener.onError(e);
                }
            } else if (currentFase == FASE_TEXT) {
                deleteTempRotatedFile();
                deleteDestFile();
                if (addTextListener != null) {
                    addTextListener.onError(e);
                }
            }
        }
    };

    @Override
    protected void setTranscodeParameters() throws IOException {
        String source = stickerOverlay.contentSourcePath;
        // doubleProgress shows that rotation actually started, and tempRotatedPath supplies the
        // intermediate's name; both are needed to read from it.
        if (doubleProgress && tempRotatedPath != null) {
            source = tempRotatedPath + ".mp4";
        }
        Uri sourceUri = new Uri(source);

        mediaComposer.addSourceFile(sourceUri);

        // dstMediaPath carries no extension; ".mp4" is appended here and in deleteDestFile, so
        // both name the same file.
        mediaComposer.setTargetFile(dstMediaPath + ".mp4");

        configureVideoEncoder(mediaComposer, videoWidthOut, videoHeightOut);
        configureAudioEncoder(mediaComposer);

        TogetherApplication app = TogetherApplication.getInstance();
        String stickerURL = ContentResolverUtils.getBigStickerByRemoteId(app.getContentResolver(), stickerOverlay.stickerID);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The synchronous load puts the sticker into ImageLoader's disk cache, and the cached
        // file's path is then used as the PNG source for the effect.
        imageLoader.loadImageSync(stickerURL);
        File file = imageLoader.getDiskCache().get(stickerURL);


        Uri uri = new Uri(file.getAbsolutePath());


        IVideoEffect overlayEffect = null;

        // A null animation type, or one not listed below, leaves overlayEffect null, so the static
        // PngOverlayEffect below is used.
        if (stickerOverlay.animationType != null) {
            switch (stickerOverlay.animationType) {
                case FADE_IN:
                    overlayEffect = new PngFadeInEffect(mediaComposer.getDurationInMicroSec(), uri,
                            new Resolution(videoWidthOut, videoHeightOut),
                            0, factory.getEglUtil());
                    break;
                case FADE_MOVE_RIGHT:
                    overlayEffect = new PngFadeInLeftEffect(mediaComposer.getDurationInMicroSec(), uri,
                            new Resolution(videoWidthOut, videoHeightOut),
                            0, factory.getEglUtil());
                    break;

                case BOUNCE_UP:
                    overlayEffect = new PngMoveFromBottomEffect(mediaComposer.getDurationInMicroSec(), uri,
                            new Resolution(videoWidthOut, videoHeightOut),
                            0, factory.getEglUtil());
                    break;

                case BOUNCE_RIGHT: //PngMoveFromLeft
                    overlayEffect = new PngMoveFromLeftEffect(mediaComposer.getDurationInMicroSec(), uri,
                            new Resolution(videoWidthOut, videoHeightOut),
                            0, factory.getEglUtil());
                    break;
            }
        }

        if (overlayEffect == null) {
            overlayEffect = new PngOverlayEffect(mediaComposer.getDurationInMicroSec(), uri,
                    new Resolution(videoWidthOut, videoHeightOut),
                    0, factory.getEglUtil());
        }


        // The effect is drawn only between durationStart and durationEnd of the overlay.
        FileSegment segment = new FileSegment(stickerOverlay.durationStart, stickerOverlay.durationEnd);
        overlayEffect.setSegment(segment);

        mediaComposer.addVideoEffect(overlayEffect);
    }

    /**
     * Deletes the rotated intermediate if one was named; the result is only logged, so a failed
     * delete does not change the outcome reported to the caller.
     */
    protected void deleteTempRotatedFile() {
        boolean deleted = false;
        if (tempRotatedPath != null && !tempRotatedPath.isEmpty()) {
            deleted = FileUtils.deleteFile(tempRotatedPath + ".mp4", true);
        }
        TLog.d(this, "Temp rotated file has ben deleted:", deleted);
    }

    protected void deleteDestFile() {
        boolean deleted = false;
        if (dstMediaPath != null && !dstMediaPath.isEmpty()) {
            deleted = FileUtils.deleteFile(dstMediaPath + ".mp4", true);
        }
        TLog.d(this, "Destination file has ben deleted:", deleted);
    }
}
