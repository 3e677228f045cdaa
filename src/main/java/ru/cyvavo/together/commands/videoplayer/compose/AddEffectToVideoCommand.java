/*
 * Runs a two-phase pipeline on ComposerTranscodeCommand. run() reads the source's rotation and
 * either starts RotateVideoCommand into a temp file or goes straight to the effect transcode. One
 * inner listener, currentProgress, serves both phases: in the rotation phase its onMediaDone
 * copies the rotated size and starts the effect transcode, so the phases chain through callbacks
 * rather than sequential calls. currentFase and doubleProgress are the shared state that picks the
 * source file, scales progress and decides which files to delete on error.
 */
package ru.cyvavo.together.commands.videoplayer.compose;

import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.IVideoEffect;
import com.intel.inde.mp.MediaFileInfo;
import com.intel.inde.mp.Uri;
import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.effects.BlurEffectRS;
import com.intel.inde.mp.effects.GrayScaleEffect;
import com.intel.inde.mp.effects.InverseEffect;
import com.intel.inde.mp.effects.SepiaEffect;
import com.intel.inde.mp.effects.SketchEffect;

import java.io.IOException;
import java.util.Calendar;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.utils.FileUtils;
import ru.cyvavo.together.views.fragments.effects.specific.BaseEffectSpecific;
import ru.cyvavo.together.views.fragments.effects.specific.BlurEffectSpecific;
import ru.cyvavo.together.views.fragments.effects.specific.SepiaEffectSpecific;
import ru.cyvavo.together.views.fragments.effects.specific.SketchEffectSpecific;

/**
 * Applies one effect, chosen by effect id, to a video. A source with rotation metadata is first
 * rotated into a temp file, and the effect is then applied to that file. Progress from both phases
 * is merged into a single 0..1 range for addEffectListener.
 */
public class AddEffectToVideoCommand extends ComposerTranscodeCommand {

    private ICustomProgressListener addEffectListener;
    private String srcMediaPath;
    private int effectId;
    private final BaseEffectSpecific effectParams;
    private static final int FASE_ROTATION = 1;
    private static final int FASE_EFFECT = 2;
    /**
     * 0 until run() picks a phase; FASE_ROTATION later switches to FASE_EFFECT in onMediaDone.
     */
    private int currentFase = 0;
    /**
     * Set true only when the rotation phase starts; it makes setTranscodeParameters read the temp
     * file and maps effect progress into the upper half.
     */
    private boolean doubleProgress = false;

    private String tempRotatedPath;
    private RotateVideoCommand rotateCmd;

    public AddEffectToVideoCommand(String dstMediaPath, String srcMediaPath, int effectId, ICustomProgressListener addTextListener, BaseEffectSpecific params) {
        super(null, dstMediaPath);
        // currentProgress is a field initializer, so it is already set when the constructor body
        // runs; routing the base listener to it lets both phases report through one handler.
        progressListener = currentProgress;
        addEffectListener = addTextListener;
        this.srcMediaPath = srcMediaPath;
        this.effectId = effectId;
        this.effectParams = params;
    }


    @Override
    public void run() {
        int rotation = 0;
        try {
            // If the file info cannot be read, run() reports the error and returns.
            MediaFileInfo fileInfo = new MediaFileInfo(new AndroidMediaObjectFactory(app.getApplicationContext()));
            fileInfo.setFileName(srcMediaPath);
            rotation = fileInfo.getRotation();
        } catch (Exception e) {
            TLog.e(this, "InitInputFileInfo exception: ", TLog.getStackTraceString(e));
            if (addEffectListener != null) {
                addEffectListener.onError(e);
            }
            return;
        }

        // Rotated sources are first normalized into a temp file, then the effect is applied to it
        if(rotation != 0){
            currentFase = FASE_ROTATION;
            // The millisecond suffix keeps the temp name distinct per run; the file is read and
            // deleted as this path plus .mp4.
            tempRotatedPath = dstMediaPath + "tempRotated" + Calendar.getInstance().getTimeInMillis();
            rotateCmd = new RotateVideoCommand(null, currentProgress, srcMediaPath, tempRotatedPath);
            // The effect phase is not started here; currentProgress.onMediaDone starts it once
            // rotation reports done.
            rotateCmd.run();
        }else{
            currentFase = FASE_EFFECT;
            effectTranscode();
        }
    }

    private void effectTranscode() {
        try {
            // Exceptions thrown directly by transcode() are cleaned up here; failures reported
            // through the listener arrive in onError instead.
            transcode();
        } catch (Exception e) {
            TLog.e(this, "Transcode failed for video", TLog.getStackTraceString(e));
            deleteTempRotatedFile();
            deleteDestFile();
            if (addEffectListener != null) {
                addEffectListener.onError(e);
            }
        }
    }

    @Override
    protected void setTranscodeParameters() throws IOException {
        String source = srcMediaPath;
        // doubleProgress confirms the rotation phase actually started, so a path alone does not
        // switch the source.
        if(doubleProgress && tempRotatedPath != null){
            source = tempRotatedPath + ".mp4";
        }
        Uri sourceUri = new Uri(source);
        mediaComposer.addSourceFile(sourceUri);
        mediaComposer.setTargetFile(dstMediaPath + ".mp4");
        // After rotation these hold the rotated size copied from rotateCmd in onMediaDone.
        configureVideoEncoder(mediaComposer, videoWidthOut, videoHeightOut);
        configureAudioEncoder(mediaComposer);

        IVideoEffect effect = null;
        // An id outside 23 to 27 leaves effect null, so no video effect is added and the output is
        // transcoded without one.
        switch (effectId) {
            case 23: // sepia
                // These defaults apply unless effectParams is a SepiaEffectSpecific, whose values
                // are cast to float.
                float red = 0.7f;
                float green = 0.3f;
                float blue = 0.12f;

                if (effectParams != null && effectParams instanceof SepiaEffectSpecific) {
                    red = (float) ((SepiaEffectSpecific)effectParams).getRed();
                    green = (float) ((SepiaEffectSpecific)effectParams).getGreen();
                    blue = (float) ((SepiaEffectSpecific)effectParams).getBlue();
                }
                effect = new SepiaEffect(0, factory.getEglUtil(), red, green, blue);
                break;
            case 24: // inverse
                effect = new InverseEffect(0, factory.getEglUtil());
                break;
            case 27: // sketch
                float intensity = 0;
                if (effectParams != null && effectParams instanceof SketchEffectSpecific) {
                    intensity = ((SketchEffectSpecific)effectParams).getIntensity();
                }
                // An intensity of 0, unset or passed, becomes 0.8; e.g. a SketchEffectSpecific
                // with 0.5 keeps 0.5.
                if (intensity == 0) intensity = 0.8f;

                effect = new SketchEffect(0, factory.getEglUtil(), intensity);
                break;
            case 26: // blur
                int radius = 0;
                if (effectParams != null && effectParams instanceof BlurEffectSpecific) {
                    radius = ((BlurEffectSpecific)effectParams).getRadius();
                }
                // Radius 0 falls back to 13, so a radius of exactly 0 cannot be requested.
                if (radius == 0) radius = 13;

                effect = new BlurEffectRS(0, app.getApplicationContext(), factory.getEglUtil(), radius);
                break;
            case 25: // grayscale
                effect = new GrayScaleEffect(0, factory.getEglUtil());
                break;
        }
        if (effect != null) {
            effect.setSegment(new FileSegment(0, 0));
            mediaComposer.addVideoEffect(effect);
        }
    }

    private IProgressListener currentProgress = new IProgressListener() {
        @Override
        public void onMediaStop() {
            TLog.d(AddEffectToVideoCommand.this, "onMediaStop");
        }

        @Override
        public void onMediaStart() {
            if(currentFase == FASE_ROTATION){
                TLog.d(AddEffectToVideoCommand.this, "onMediaStart with rotation");
                doubleProgress = true;
                if (addEffectListener != null) addEffectListener.onStart();
            }else{
                TLog.d(AddEffectToVideoCommand.this, "onMediaStart with effect overlay");
                // With rotation, onStart was already sent in the rotation phase, so the listener
                // gets it once.
                if(!doubleProgress){
                    if (addEffectListener != null) addEffectListener.onStart();
                }
            }
        }

        @Override
        public void onMediaProgress(float progress) {
            float calculatedProgress = progress;
            if(currentFase == FASE_ROTATION){
                // Rotation fills 0 to 0.5 and the effect fills 0.5 to 1: rotation progress 0.6
                // reports 0.3, effect progress 0.6 reports 0.8; without rotation the value passes
                // through unchanged.
                calculatedProgress = progress / 2.0f;
            }else if(currentFase == FASE_EFFECT && doubleProgress){
                calculatedProgress = 0.5f + progress / 2.0f;
            }
            if (addEffectListener != null) addEffectListener.onProgress(calculatedProgress);
        }

        @Override
        public void onMediaPause() {
            TLog.d(AddEffectToVideoCommand.this, "onMediaPause");
        }


        @Override
        public void onMediaDone() {
            if(currentFase == FASE_ROTATION){
                currentFase = FASE_EFFECT;
                if(rotateCmd != null){
                    // The effect encoder must use the rotated output size, so it is copied before
                    // the second transcode begins.
                    videoWidthOut = rotateCmd.videoWidthOut;
                    videoHeightOut = rotateCmd.videoHeightOut;
                }
                effectTranscode();
            }else if(currentFase == FASE_EFFECT){
                TLog.d(AddEffectToVideoCommand.this, "onMediaDone");
                deleteTempRotatedFile();
                if (addEffectListener != null) addEffectListener.onDone();
            }
        }

        @Override
        public void onError(Exception exception) {
            TLog.e(AddEffectToVideoCommand.this, "onError", TLog.getStackTraceString(exception));
            // A rotation failure leaves only the temp file to remove; an effect failure also
            // removes the destination file.
            if(currentFase == FASE_ROTATION){
                deleteTempRotatedFile();
                if (addEffectListener != null) addEffectListener.onError(exception);
            }
            else if(currentFase == FASE_EFFECT){
                deleteTempRotatedFile();
                deleteDestFile();
                if (addEffectListener != null) addEffectListener.onError(exception);
            }
        }
    };

    /**
     * A null or empty tempRotatedPath, as when no rotation ran, deletes nothing and logs false.
     */
    protected void deleteTempRotatedFile(){
        boolean deleted = false;
        if(tempRotatedPath != null && !tempRotatedPath.isEmpty()){
            deleted = FileUtils.deleteFile(tempRotatedPath + ".mp4", true);
        }
        TLog.d(this, "Temp rotated file has ben deleted:", deleted);
    }

    /**
     * Removes dstMediaPath plus .mp4, the target set in setTranscodeParameters.
     */
    protected void deleteDestFile(){
        boolean deleted = false;
        if(dstMediaPath != null && !dstMediaPath.isEmpty()){
            deleted = FileUtils.deleteFile(dstMediaPath + ".mp4", true);
        }
        TLog.d(this, "Destination file has ben deleted:", deleted);
    }
}
