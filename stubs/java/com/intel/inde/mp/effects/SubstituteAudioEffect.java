// Stand-in for com.intel.inde.mp.effects.SubstituteAudioEffect of the Intel INDE Media Pack, which
// is not available here: replaces the output's audio with the audio of another file. The stand-in
// composer does not re-encode audio, so it only keeps the file and its format.
package com.intel.inde.mp.effects;

import android.content.Context;

import com.intel.inde.mp.AudioFormat;
import com.intel.inde.mp.IAudioEffect;
import com.intel.inde.mp.Uri;

public class SubstituteAudioEffect implements IAudioEffect {
    private Uri fileUri;
    private AudioFormat format;

    public SubstituteAudioEffect() {
    }

    public void setFileUri(Context context, Uri fileUri, AudioFormat format) {
        this.fileUri = fileUri;
        this.format = format;
    }
}
