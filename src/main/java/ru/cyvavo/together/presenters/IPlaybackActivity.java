/*
 * Declares the host-activity operations that playback helpers call: intent access, title update,
 * surface resizing, player attachment, finishing, and the surface holder.
 */
package ru.cyvavo.together.presenters;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

public interface IPlaybackActivity {
    Intent getIntent();
    void updateTitle(String title);
    void resizeSurface(MediaPlayer mp);
    void attachMediaPlayertoUI();
    void finish();
    SurfaceHolder getmHolder();
    void setmHolder(SurfaceHolder mHolder);
}
