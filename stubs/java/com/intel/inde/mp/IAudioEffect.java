// Stand-in for com.intel.inde.mp.IAudioEffect of the Intel INDE Media Pack, which is not available
// here: an effect on the audio track, added with MediaComposer.addAudioEffect.
package com.intel.inde.mp;

public interface IAudioEffect {
}
