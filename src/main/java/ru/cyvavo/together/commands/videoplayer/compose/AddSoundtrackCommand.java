/*
 * Transcodes one video file to another through ComposerTranscodeCommand, reusing its encoder setup
 * and optionally replacing the audio with an external sound file. Exceptions from transcode() go
 * to the same progressListener that receives progress.
 */
package ru.cyvavo.together.commands.videoplayer.compose;

import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.Uri;
import com.intel.inde.mp.android.AudioFormatAndroid;
import com.intel.inde.mp.effects.SubstituteAudioEffect;

import java.io.IOException;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.utils.FileUtils;

public class AddSoundtrackCommand extends ComposerTranscodeCommand {
    private String srcMediaPath;
    protected String soundUrl;

    public AddSoundtrackCommand(IProgressListener progressListener, String srcMediaPath, String dstMediaPath, String soundUrl) {
        super(progressListener, dstMediaPath);
        this.srcMediaPath = srcMediaPath;
        this.soundUrl = soundUrl;
    }

    @Override
    public void run() {
        try {
            transcode();
        } catch (Exception e) {
            TLog.e(this, "Failed to add soundtrack", TLog.getStackTraceString(e));
            if (progressListener != null) {
                progressListener.onError(e);
            }
        }
    }

    @Override
    protected void setTranscodeParameters() throws IOException {
        Uri sourceUri = new Uri(srcMediaPath);
        mediaComposer.addSourceFile(sourceUri);
        // Unlike AddEffectToVideoCommand, dstMediaPath is used as given, with no .mp4 appended.
        mediaComposer.setTargetFile(dstMediaPath);
        configureVideoEncoder(mediaComposer, videoWidthOut, videoHeightOut);
        configureAudioEncoder(mediaComposer);
        configureAudioEffect();
    }

    private void configureAudioEffect() {
        // The substitute track is added only when soundUrl is non-empty and names an existing
        // file; otherwise no audio effect is added.
        if (soundUrl != null && !soundUrl.isEmpty() && FileUtils.checkFileExist(soundUrl)) {
            Uri musicUri = new Uri(soundUrl);
            SubstituteAudioEffect audioEffect = new SubstituteAudioEffect();
            // Declares the sound file as AAC at 48000 Hz with the encoder's audioChannelCount.
            AudioFormatAndroid inFormat = new AudioFormatAndroid(
                    "audio/mp4a-latm",
                    48000,
                    audioChannelCount
            );
            audioEffect.setFileUri(app, musicUri, inFormat);
            mediaComposer.addAudioEffect(audioEffect);
        }
    }
}
