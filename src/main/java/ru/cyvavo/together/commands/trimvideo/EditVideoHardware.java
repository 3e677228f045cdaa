/*
 * Trims a video with the MediaComposer pipeline and rotates it when the source needs it. run reads
 * the source's frame size, rotation and duration, and derives the output size from them. It then
 * builds a composer whose encoder formats, single cut segment and optional rotate effect come from
 * those fields, and starts it. Completion and failure reach the EditVideoCallback either directly
 * from run or from the progress listener's done and error events, which also rewrite errorResult.
 */
package ru.cyvavo.together.commands.trimvideo;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.os.Build;

import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.IVideoEffect;
import com.intel.inde.mp.MediaComposer;
import com.intel.inde.mp.MediaFile;
import com.intel.inde.mp.MediaFileInfo;
import com.intel.inde.mp.VideoFormat;
import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.android.AudioFormatAndroid;
import com.intel.inde.mp.android.VideoFormatAndroid;
import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.domain.Pair;
import com.intel.inde.mp.effects.RotateEffect;

import java.io.IOException;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;

public class EditVideoHardware implements Runnable {
    private TogetherApplication app = TogetherApplication.getInstance();

    /**
     * run always recomputes the output size from the input size and rotation, so these defaults
     * are overwritten.
     */
    protected int videoWidthOut = 1280;
    protected int videoHeightOut = 720;
    /**
     * These are kept when initInputFileInfo fails, so the output size is then derived from
     * 640x480.
     */
    protected int videoWidthIn = 640;
    protected int videoHeightIn = 480;
    protected final String videoMimeType = "video/avc";
    protected int videoBitRateInKBytes = 4250;
    protected final int videoFrameRate = 30;
    protected final int videoIFrameInterval = 1;

    protected final String audioMimeType = "audio/mp4a-latm";
    protected final int audioSampleRate = 44100;
    protected final int audioChannelCount = 2;
    protected final int audioBitRate = 131072;

    protected MediaComposer mediaComposer;

    private AndroidMediaObjectFactory factory;
    private final String inputFile;
    private final String outputFile;
    /**
     * Segment bounds in the composer's time unit. endCutTime is replaced by the source duration in
     * microseconds when it is passed as 0.
     */
    private float startCutTime;
    private float endCutTime;
    private EditVideoCommand.EditVideoCallback editCallback;

    public String errorResult;
    /**
     * Source rotation in degrees from the file info. It stays 0 if reading failed, which disables
     * the rotate effect.
     */
    private int rotation;

    public EditVideoHardware(String inputFile, String outputFile, float startCutTime, float endCutTime, EditVideoCommand.EditVideoCallback editCallback){
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.startCutTime = startCutTime;
        this.endCutTime = endCutTime;
        this.editCallback = editCallback;
    }

    @Override
    public void run() {
        TLog.d(this, "Running Edit Video Hardvare");
        // Preset to the success sentinel. Only the zero-times branch, a thrown transcode or the
        // listener's onError change it.
        errorResult = "HLS_INIT_NO_ERRORS";
        initInputFileInfo();
        // A quarter turn swaps width and height: a 640x480 source with rotation 90 is encoded at
        // 480x640.
        if (rotation == 90 || rotation == 270){
            videoWidthOut = videoHeightIn;
            videoHeightOut = videoWidthIn;
        } else {
            videoWidthOut = videoWidthIn;
            videoHeightOut= videoHeightIn;
        }

        // initInputFileInfo has already replaced a zero end with the duration. This branch is
        // therefore reached only when start is 0 and the end stayed 0, for example when reading
        // the file info failed.
        if (startCutTime == 0 && endCutTime == 0) {
            errorResult = EditVideoErrors.NOT_ROTATED;
            if (editCallback != null) editCallback.onFault(errorResult);
        } else {
            try {
                // start() is the last step of transcode, and a throw anywhere before or inside it
                // is reported here as ERROR.
                transcode();
            } catch (Exception e) {
                errorResult = EditVideoErrors.ERROR;
                if (editCallback != null) editCallback.onFault(errorResult);
            }
        }
    }

    /**
     * Receives composer events; onMediaDone and onError are the hardware path's success and
     * failure signals to the callback. Log calls here pass the listener itself, not the outer
     * object.
     */
    private IProgressListener progressListener = new IProgressListener() {
        @Override
        public void onMediaStart() {
            TLog.d(this, "On Start Media Processing");
        }

        @Override
        public void onMediaProgress(float progress) {
            TLog.d(this, "On Media Processing ", progress);
        }

        @Override
        public void onMediaDone() {
            TLog.d(this,"Hardware Cut Done Successfully");
            if (editCallback != null){
                editCallback.onComplete();
            }
        }

        @Override
        public void onMediaPause() {
            TLog.d(this, "On Pause Media Processing");
        }

        @Override
        public void onMediaStop() {
            TLog.d(this, "On Stop Media Processing");
        }

        @Override
        public void onError(Exception exception) {
            TLog.e(this, TLog.getStackTraceString(exception));
            errorResult = EditVideoErrors.ERROR;
            if (editCallback != null){
                editCallback.onFault(errorResult);
            }
        }
    };

    /**
     * Fills in the input size, rotation and default end from the source. Any exception is only
     * logged, which leaves the earlier values in place.
     */
    private void initInputFileInfo(){
        try {
            final MediaFileInfo videoFileInfo;
            videoFileInfo = new MediaFileInfo(new AndroidMediaObjectFactory(app.getApplicationContext()));
            videoFileInfo.setFileName(inputFile);
            final VideoFormat videoFormat = (VideoFormat) videoFileInfo.getVideoFormat();
            videoWidthIn = videoFormat.getVideoFrameSize().width();
            videoHeightIn = videoFormat.getVideoFrameSize().height();
            rotation = videoFileInfo.getRotation();
            if (endCutTime == 0){
                endCutTime = videoFileInfo.getDurationInMicroSec();
            }
        } catch (Exception e) {
            TLog.e(this, "InitInputFileInfo exception: ", TLog.getStackTraceString(e));
        }
    }

    /**
     * Builds a fresh factory and composer on each call. The factory is kept in a field because
     * configureRotateEffect needs its EGL helper.
     */
    private void transcode() throws Exception {
        factory = new AndroidMediaObjectFactory(app.getApplicationContext());
        mediaComposer = new MediaComposer(factory, progressListener);
        setTranscodeParameters(mediaComposer);
        mediaComposer.start();
    }

    /**
     * The source must be added before getSourceFiles().get(0) can return it, and the cut segment
     * is attached to that file.
     */
    private void setTranscodeParameters(MediaComposer mediaComposer) throws IOException {
        //setting video and audio format
        mediaComposer.addSourceFile(inputFile);
        mediaComposer.setTargetFile(outputFile);
        configureVideoEncoder(mediaComposer, videoWidthOut, videoHeightOut);
        configureAudioEncoder(mediaComposer);
        //setting cut params
        MediaFile sourceFile;
        sourceFile = mediaComposer.getSourceFiles().get(0);

        // The casts truncate fractions, so 1500.7 becomes 1500.
        Pair<Long, Long> segment = new Pair<Long, Long>((long) startCutTime,  (long)endCutTime);
        sourceFile.addSegment(segment);
        //adding rotation effect
        configureRotateEffect(mediaComposer);
    }

    /**
     * The effect is added only for a non-zero rotation, so unrotated sources are trimmed without
     * it.
     */
    private void configureRotateEffect(MediaComposer mc){
        if (rotation != 0){
            TLog.d(this, "Rotation is ", rotation);
            IVideoEffect mEffect = new RotateEffect(rotation, factory.getEglUtil());
            mEffect.setSegment(new FileSegment(0, 0));
            mc.addVideoEffect(mEffect);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void configureAudioEncoder(MediaComposer mediaComposer) {
        AudioFormatAndroid audioFormatAndroid = new AudioFormatAndroid(audioMimeType, audioSampleRate, audioChannelCount);
        audioFormatAndroid.setAudioBitrateInBytes(audioBitRate);
        audioFormatAndroid.setAudioProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaComposer.setTargetAudioFormat(audioFormatAndroid);
    }

    /**
     * Encodes H.264 at the derived size, with a fixed frame rate and I-frame interval.
     */
    private void configureVideoEncoder(MediaComposer mediaComposer, int outWidth, int outHeight) {
        final VideoFormatAndroid videoFormatAndroid = new VideoFormatAndroid(videoMimeType, outWidth, outHeight);
        videoFormatAndroid.setVideoBitRateInKBytes(videoBitRateInKBytes);
        videoFormatAndroid.setVideoFrameRate(videoFrameRate);
        videoFormatAndroid.setVideoIFrameInterval(videoIFrameInterval);
        mediaComposer.setTargetVideoFormat(videoFormatAndroid);
    }

}
