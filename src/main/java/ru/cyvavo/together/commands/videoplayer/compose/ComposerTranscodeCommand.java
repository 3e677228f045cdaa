/*
 * Base for commands that run one MediaComposer encode inside a Runnable. Subclasses set
 * progressListener, override run to call transcode, and override setTranscodeParameters to add
 * sources, target, encoder formats and effects. transcode makes a fresh factory and composer,
 * calls that hook, then starts the composer. kill stops a running composer and makes any later
 * transcode call return at once.
 */
package ru.cyvavo.together.commands.videoplayer.compose;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.os.Build;

import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.MediaComposer;
import com.intel.inde.mp.android.AudioFormatAndroid;
import com.intel.inde.mp.android.VideoFormatAndroid;

import java.io.IOException;

import ru.cyvavo.together.TogetherApplication;

public class ComposerTranscodeCommand implements Runnable {
    protected TogetherApplication app = TogetherApplication.getInstance();
    private boolean isKilled = false;
    protected String dstMediaPath;
    protected final String videoMimeType = "video/avc";
    protected int videoBitRateInKBytes = 5000;
    protected final int videoFrameRate = 30;
    protected final int videoIFrameInterval = 1;
    protected final String audioMimeType = "audio/mp4a-latm";
    protected final int audioSampleRate = 48000;
    protected int audioChannelCount = 2;
    protected final int audioBitRate = 98304;
    protected com.intel.inde.mp.android.AndroidMediaObjectFactory factory;
    protected MediaComposer mediaComposer;
    protected IProgressListener progressListener;
    protected int videoWidthOut = 1280;
    protected int videoHeightOut = 720;
    protected int videoWidthIn = 640;
    protected int videoHeightIn = 480;

    public ComposerTranscodeCommand(IProgressListener listener, String dstMediaPath) {
        this.progressListener = listener;
        this.dstMediaPath = dstMediaPath;
    }

    @Override
    public void run() {

    }

    protected void prepare() {
    }

    /**
     * Targets AVC video at the given size with this class's bit rate in kilobytes, frame rate and
     * key-frame interval.
     */
    protected void configureVideoEncoder(MediaComposer mediaComposer, int width, int height) {
        VideoFormatAndroid videoFormat = new VideoFormatAndroid(videoMimeType, width, height);
        videoFormat.setVideoBitRateInKBytes(videoBitRateInKBytes);
        videoFormat.setVideoFrameRate(videoFrameRate);
        videoFormat.setVideoIFrameInterval(videoIFrameInterval);
        mediaComposer.setTargetVideoFormat(videoFormat);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void configureAudioEncoder(MediaComposer mediaComposer) {
        AudioFormatAndroid audioFormat = new AudioFormatAndroid(audioMimeType, audioSampleRate, audioChannelCount);
        audioFormat.setAudioBitrateInBytes(audioBitRate);
        audioFormat.setAudioProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaComposer.setTargetAudioFormat(audioFormat);
    }

    protected void setTranscodeParameters() throws IOException {
    }

    /**
     * The composer takes progressListener when it is built, so it must be set before this call;
     * setTranscodeParameters runs after the factory exists so subclasses can use its EGL
     * utilities.
     */
    protected void transcode() throws Exception {
        if (isKilled) return;
        factory = new com.intel.inde.mp.android.AndroidMediaObjectFactory(TogetherApplication.getInstance().getApplicationContext());
        mediaComposer = new MediaComposer(factory, progressListener);
        setTranscodeParameters();
        mediaComposer.start();
    }


    /**
     * Before transcode only the flag is set; during a run it also stops the composer and clears
     * app, which ConvertPhotoToVideo's progress callback checks for null.
     */
    public void kill() {
        if (!isKilled) {
            isKilled = true;
            if (mediaComposer != null) {
                mediaComposer.stop();
                mediaComposer = null;
                factory = null;
                app = null;
            }
        }
    }

    public boolean getKilled() {
        return isKilled;
    }
}
