// Stand-in for com.intel.inde.mp.IProgressListener of the Intel INDE Media Pack, which is not
// available here: the events MediaComposer reports while it composes a file.
package com.intel.inde.mp;

public interface IProgressListener {
    void onMediaStart();

    void onMediaProgress(float progress);

    void onMediaDone();

    void onMediaPause();

    void onMediaStop();

    void onError(Exception exception);
}
