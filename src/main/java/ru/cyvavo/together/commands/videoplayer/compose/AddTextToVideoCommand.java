/*
 * Renders a styled text overlay onto a video, first straightening the source through
 * RotateVideoCommand when its metadata reports a rotation. run reads the rotation and either
 * starts rotation or goes straight to the text transcode. Both steps report through one shared
 * listener, currentProgress, whose completion callback in the rotation phase sets the output size
 * from the rotate command and starts the text pass. setTranscodeParameters picks the rotated
 * intermediate or the original as source and adds a text effect chosen by the overlay's animation
 * name. currentFase, doubleProgress and tempRotatedPath carry state between run, the callbacks and
 * the cleanup helpers.
 */
package ru.cyvavo.together.commands.videoplayer.compose;

import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.IVideoEffect;
import com.intel.inde.mp.MediaFileInfo;
import com.intel.inde.mp.Uri;
import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.effects.text.AnimationType;
import com.intel.inde.mp.effects.text.BounceRightTextEffect;
import com.intel.inde.mp.effects.text.BounceUpTextEffect;
import com.intel.inde.mp.effects.text.FadeMoveTextEffect;
import com.intel.inde.mp.effects.text.HorizontalAlign;
import com.intel.inde.mp.effects.text.TextFadeInEffect;
import com.intel.inde.mp.effects.text.TextMultiLineOverlayEffect;
import com.intel.inde.mp.effects.text.VerticalAlign;

import java.io.IOException;
import java.util.Calendar;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.database.tables.TextOverlay;
import ru.cyvavo.together.utils.FileUtils;

public class AddTextToVideoCommand extends ComposerTranscodeCommand {
    private static final int FASE_ROTATION = 1;
    private static final int FASE_TEXT = 2;

    /**
     * The caller's listener; every use is null-checked, so a null listener lets the command run
     * without reporting.
     */
    private ICustomProgressListener addTextListener;
    private String srcMediaPath;
    private TextOverlay textOverlay;


    /**
     * 0 until run picks a phase, then FASE_ROTATION or FASE_TEXT; the callbacks branch on it.
     */
    private int currentFase = 0;
    private RotateVideoCommand rotateCmd;
    /**
     * True only after the rotation step has reported its start; it selects the rotated file as
     * source and the upper half of the progress scale for the text pass.
     */
    private boolean doubleProgress = false;
    /**
     * Stays null when no rotation is needed, which makes deleteTempRotatedFile a no-op.
     */
    private String tempRotatedPath;


    public AddTextToVideoCommand(String dstMediaPath,
                                 String srcMediaPath,
                                 TextOverlay textOverlay,
                                 ICustomProgressListener listener) {
        super(null, dstMediaPath);
        // The anonymous listener field is initialized before this body runs, so a non-null object
        // is stored; RotateVideoCommand later receives the same instance.
        this.progressListener = currentProgress;
        this.addTextListener = listener;
        this.srcMediaPath = srcMediaPath;
        this.textOverlay = textOverlay;

    }

    @Override
    public void run() {
        int rotation = 0;

        //узнаем поворот исходного видео
        try {
            // A failure here reports onError and returns before any output or temp file exists.
            MediaFileInfo fileInfo = new MediaFileInfo(new AndroidMediaObjectFactory(app.getApplicationContext()));
            fileInfo.setFileName(srcMediaPath);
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
            // Temp name is the destination plus a millisecond timestamp; ".mp4" is appended
            // wherever the file is opened or deleted.
            tempRotatedPath = dstMediaPath + "tempRotated" + Calendar.getInstance().getTimeInMillis();
            rotateCmd = new RotateVideoCommand(null, currentProgress, srcMediaPath, tempRotatedPath);
            // The text pass is not started here; onMediaDone in the rotation phase starts it.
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
     * Wraps the superclass transcode so that a thrown exception removes the rotated intermediate
     * and is forwarded to the caller's onError.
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
            TLog.d(AddTextToVideoCommand.this, "onMediaStop");
        }

        @Override
        public void onMediaStart() {
            // The caller sees a single onStart: it is sent from the rotation phase when there is
            // one, otherwise from the text phase.
            if (currentFase == FASE_ROTATION) {
                TLog.d(AddTextToVideoCommand.this, "onMediaStart with rotation");
                doubleProgress = true;
                if (addTextListener != null) {
                    addTextListener.onStart();
                }
            } else {
                TLog.d(AddTextToVideoCommand.this, "onMediaStart with text overlay");
                if (!doubleProgress && addTextListener != null) {
                    addTextListener.onStart();
                }
            }
        }

        @Override
        public void onMediaProgress(float progress) {
            // Progress is split across two steps when rotating: rotation 0.8 is reported as 0.4,
            // and text progress 0.2 as 0.5 + 0.1 = 0.6. A text-only run reports the raw value.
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
            TLog.d(AddTextToVideoCommand.this, "onMediaPause");
        }

        @Override
        public void onMediaDone() {
            if (currentFase == FASE_ROTATION) {
                // Switching to FASE_TEXT first makes the next pass's progress land on 0.5..1 and
                // its completion reach onDone.
                currentFase = FASE_TEXT;
                //передать в транскодинг ширину и высоту повернутого видео
                if (rotateCmd != null) {
                    // Output dimensions come from the rotate command, since run assigns them only
                    // when the source is unrotated.
                    videoWidthOut = rotateCmd.videoWidthOut;
                    videoHeightOut = rotateCmd.videoHeightOut;
                }
                // Starts the second step from inside the first step's completion callback.
                textTranscode();
            } else if (currentFase == FASE_TEXT) {
                TLog.d(AddTextToVideoCommand.this, "onMediaDone");
                // The intermediate is no longer needed once the text pass finishes.
                deleteTempRotatedFile();

                if (addTextListener != null) {
                    addTextListener.onDone();
                }
            }
        }

        @Override
        public void onError(Exception e) {
            TLog.e(AddTextToVideoCommand.this, "onError", TLog.getStackTraceString(e));
            // The rotation phase has written no destination yet, so only the temp file is removed;
            // a text-phase failure removes both.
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

        String source = srcMediaPath;
        // Reads the rotated intermediate only when the rotation step actually started and named
        // it.
        if (doubleProgress && tempRotatedPath != null) {
            source = tempRotatedPath + ".mp4";
        }
        Uri sourceUri = new Uri(source);

        mediaComposer.addSourceFile(sourceUri);

        // dstMediaPath has no extension; deleteDestFile appends the same ".mp4".
        mediaComposer.setTargetFile(dstMediaPath + ".mp4");

        configureVideoEncoder(mediaComposer, videoWidthOut, videoHeightOut);
        configureAudioEncoder(mediaComposer);


        IVideoEffect textOverlayEffect = null;

        // With animation null or empty, no effect is created and the source is re-encoded without
        // text.
        if (textOverlay.animation != null && !textOverlay.animation.isEmpty()) {
            // AnimationType.valueOf, like the HorizontalAlign and VerticalAlign valueOf calls,
            // throws IllegalArgumentException for a name that matches no constant and
            // NullPointerException for null; the default branch maps every other constant to
            // TextMultiLineOverlayEffect.
            AnimationType anim = AnimationType.valueOf(textOverlay.animation);
            switch (anim) {
                case FADE_IN:
                    textOverlayEffect = new TextFadeInEffect(0, factory.getEglUtil(), app.getApplicationContext(),
                            textOverlay.joinedText,
                            textOverlay.typeface,
                            textOverlay.textSize,
                            textOverlay.textColor,
                            textOverlay.backgroundColor,
                            HorizontalAlign.valueOf(textOverlay.horizontalAlign),
                            VerticalAlign.valueOf(textOverlay.verticalAlign));
                    break;
                case FADE_MOVE_RIGHT:
                    textOverlayEffect = new FadeMoveTextEffect(0, factory.getEglUtil(), app.getApplicationContext(),
                            textOverlay.joinedText,
                            textOverlay.typeface,
                            textOverlay.textSize,
                            textOverlay.textColor,
                            textOverlay.backgroundColor,
                            HorizontalAlign.valueOf(textOverlay.horizontalAlign),
                            VerticalAlign.valueOf(textOverlay.verticalAlign));
                    break;

                case BOUNCE_UP:
                    textOverlayEffect = new BounceUpTextEffect(0, factory.getEglUtil(), app.getApplicationContext(),
                            textOverlay.joinedText,
                            textOverlay.typeface,
                            textOverlay.textSize,
                            textOverlay.textColor,
                            textOverlay.backgroundColor,
                            HorizontalAlign.valueOf(textOverlay.horizontalAlign),
                            VerticalAlign.valueOf(textOverlay.verticalAlign));
                    break;

                case BOUNCE_RIGHT:
                    textOverlayEffect = new BounceRightTextEffect(0, factory.getEglUtil(), app.getApplicationContext(),
                            textOverlay.joinedText,
                            textOverlay.typeface,
                            textOverlay.textSize,
                            textOverlay.textColor,
                            textOverlay.backgroundColor,
                            HorizontalAlign.valueOf(textOverlay.horizontalAlign),
                            VerticalAlign.valueOf(textOverlay.verticalAlign));
                    break;

                default:
                    textOverlayEffect = new TextMultiLineOverlayEffect(0, factory.getEglUtil(), app.getApplicationContext(),
                            textOverlay.joinedText,
                            textOverlay.typeface,
                            textOverlay.textSize,
                            textOverlay.textColor,
                            textOverlay.backgroundColor,
                            HorizontalAlign.valueOf(textOverlay.horizontalAlign),
                            VerticalAlign.valueOf(textOverlay.verticalAlign));

                    break;
            }
        }


        // Null only when no animation name was given; then the composer receives no effect.
        if (textOverlayEffect != null) {
            // Limits the text to the span from durationStart to durationEnd.
            FileSegment segment = new FileSegment(textOverlay.durationStart, textOverlay.durationEnd);
            textOverlayEffect.setSegment(segment);

            mediaComposer.addVideoEffect(textOverlayEffect);
        }
    }

    /**
     * Deletes the rotated intermediate if a name was set; failure is only logged and does not
     * change what the caller is told.
     */
    protected void deleteTempRotatedFile() {
        boolean deleted = false;
        if (tempRotatedPath != null && !tempRotatedPath.isEmpty()) {
            deleted = FileUtils.deleteFile(tempRotatedPath + ".mp4", true);
        }
        TLog.d(this, "Temp rotated file has ben deleted:", deleted);
    }

    /**
     * Removes the partly written output after a failure in the text phase; the outcome is only
     * logged.
     */
    protected void deleteDestFile() {
        boolean deleted = false;
        if (dstMediaPath != null && !dstMediaPath.isEmpty()) {
            deleted = FileUtils.deleteFile(dstMediaPath + ".mp4", true);
        }
        TLog.d(this, "Destination file has ben deleted:", deleted);
    }
}
