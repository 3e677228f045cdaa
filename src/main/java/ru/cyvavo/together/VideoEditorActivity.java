/*
 * Full-screen video editing screen that plays a clip on a SurfaceView and lets the user trim it,
 * mark a snapshot position or close. A PlaybackEditHelper is created first and owns the
 * MediaPlayer. It also acts as the surface callback, and the activity forwards resume, pause, stop
 * and destroy to it. Through attachMediaPlayertoUI the helper's current player is handed to the
 * control buttons and the seek bar. Closing or going back returns RESULT_CANCELED with an intent
 * that carries the snapshot position when one was marked. The surface is sized to the video's
 * aspect ratio and resized when the orientation changes.
 */
package ru.cyvavo.together;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import ru.cyvavo.together.presenters.IPlaybackActivity;
import ru.cyvavo.together.presenters.PlaybackEditHelper;
import ru.cyvavo.together.views.playback.CloseButton;
import ru.cyvavo.together.views.playback.LeftTimeButton;
import ru.cyvavo.together.views.playback.PauseButton;
import ru.cyvavo.together.views.playback.PlayButton;
import ru.cyvavo.together.views.playback.PlaybackEditSeekBar;
import ru.cyvavo.together.views.playback.PlayedTimeButton;
import ru.cyvavo.together.views.playback.SnapshotButton;
import ru.cyvavo.together.views.playback.TitleButton;
import ru.cyvavo.together.views.playback.TrimButton;

public class VideoEditorActivity extends ActionBarActivity implements IPlaybackActivity {
    private PlaybackEditHelper helper;
    private SurfaceHolder mHolder;
    private SurfaceView mSurfaceView;
    private PlayedTimeButton btnPlayedTime;
    private LeftTimeButton btnLeftTime;
    private PlayButton btnPlay;
    private PauseButton btnPause;
    private TrimButton btnTrim;
    private TitleButton btnTitle;
    private CloseButton btnClose;
    private SnapshotButton btnSnapshot;
    private PlaybackEditSeekBar seekBar;
    private int lastOrientation;
    public static final int VIDEO_EDITOR_REQUEST_CODE = 531;
    public static String INTENT_NEW_FILE_NAME = "newFileName";
    public static String INTENT_NEW_DURATION = "newDuration";
    public static final String INTENT_SNAPSHOT_POSITION = "snapshot_position";
    /**
     * A position of 0 or below counts as no snapshot and is left out of the result intent.
     */
    public static final int SNAPSHOT_POSITION_DEFAULT = 0;
    /**
     * Holds the last marked player position. It is read only by getIntentForSnapshot.
     */
    private int mSnapshotPosition = SNAPSHOT_POSITION_DEFAULT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_editor);
        // The helper must exist before initUI, which registers it as the surface callback and
        // reads its player and title.
        initHelper();
        initUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        TogetherApplication.getInstance().ga.startActivity(this);
        TogetherApplication.getInstance().ga.trackView("Appear to Video Editor");
        // Paired with releaseBinding in onStop, so the binding is held only while the screen is
        // started.
        TogetherApplication.getInstance().acquireBinding();
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.onActivityResume();
    }

    @Override
    protected void onStop() {
        TogetherApplication.getInstance().ga.stopActivity(this);
        helper.onActivityStop();
        TogetherApplication.getInstance().releaseBinding();
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        helper.onActivityPause();
    }

    private void initUI() {
        // Keeps the screen on while this window is shown, so playback is not cut off by the
        // display timeout.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSurfaceView = (SurfaceView) findViewById(R.id.videoPlaybackSurface);
        mSurfaceView.getHolder().addCallback(helper);
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helper != null)
                    helper.onSurfaceClick();
            }
        });

        btnClose = (CloseButton) findViewById(R.id.close);
        btnTitle = (TitleButton) findViewById(R.id.videoPlayerLabel);
        btnPlayedTime = (PlayedTimeButton) findViewById(R.id.playedTime);
        btnLeftTime = (LeftTimeButton) findViewById(R.id.leftTime);
        btnPlay = (PlayButton) findViewById(R.id.playBtn);
        btnPause = (PauseButton) findViewById(R.id.pauseBtn);
        btnTrim = (TrimButton) findViewById(R.id.trim);
        btnSnapshot = (SnapshotButton) findViewById(R.id.snapshot);
        // The seek bar is created in code instead of the layout and added to the placeholder group
        // below.
        seekBar = new PlaybackEditSeekBar(0, 100, this);
        ViewGroup seekBarLayout = (ViewGroup) findViewById(R.id.seekBarLayout);
        seekBarLayout.addView(seekBar);
        // Runs after every control has been found, because each one is wired only when it is not
        // null.
        attachMediaPlayertoUI();
        updateTitle(((PlaybackEditHelper) helper).title);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helper != null) {
                    // Both branches set the same cancel result with the snapshot intent. When a
                    // helper is present, finishing goes through helper.finishActivity.
                    VideoEditorActivity.this.setResult(RESULT_CANCELED, VideoEditorActivity.this.getIntentForSnapshot());
                    helper.finishActivity();
                } else {
                    VideoEditorActivity.this.setResult(RESULT_CANCELED, VideoEditorActivity.this.getIntentForSnapshot());
                    finish();
                }
            }
        });

        btnTrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helper != null && btnTrim.isEnabled()) {
                    helper.trimVideo();
                }
            }
        });

        btnSnapshot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only stores the player's current position in milliseconds. It reaches the caller
                // through getIntentForSnapshot on close or back.
                mSnapshotPosition = helper.currentMP.getCurrentPosition();
                // Remember position to snapshot's intent
            }
        });
    }

    public final Intent getIntentForSnapshot() {
        Intent resultIntent = new Intent();
        // Example: marking at 1500 ms puts 1500 under INTENT_SNAPSHOT_POSITION. Never marking, or
        // marking at 0, returns an intent with no extras.
        if (mSnapshotPosition > SNAPSHOT_POSITION_DEFAULT) {
            resultIntent.putExtra(INTENT_SNAPSHOT_POSITION, mSnapshotPosition);
        }
        return resultIntent;
    }

    @Override
    public void attachMediaPlayertoUI() {
        if (btnClose != null) btnClose.setMediaPlayer(helper.currentMP);
        if (btnTitle != null) btnTitle.setMediaPlayer(helper.currentMP);
        if (btnPlay != null) btnPlay.setMediaPlayer(helper.currentMP);
        if (btnPause != null) btnPause.setMediaPlayer(helper.currentMP);
        if (btnTrim != null) btnTrim.setMediaPlayer(helper.currentMP);
        if (btnPlayedTime != null) btnPlayedTime.setMediaPlayer(helper.currentMP);
        if (btnLeftTime != null) btnLeftTime.setMediaPlayer(helper.currentMP);
        if (seekBar != null) seekBar.setMediaPlayer(helper.currentMP);
    }

    private void initHelper() {
        helper = new PlaybackEditHelper(this);
    }

    @Override
    public SurfaceHolder getmHolder() {
        return mHolder;
    }

    @Override
    public void setmHolder(SurfaceHolder mHolder) {
        this.mHolder = mHolder;
    }

    @Override
    public void updateTitle(String value) {
        // A null or empty title keeps the current label text.
        if (btnTitle != null && value != null && !value.isEmpty()) btnTitle.setText(value);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // lastOrientation starts at 0, so the first reported portrait or landscape value counts as
        // a change and triggers a resize.
        if (newConfig.orientation != lastOrientation) {
            lastOrientation = newConfig.orientation;
            if (helper != null && helper.currentMP != null) {
                resizeSurface(helper.currentMP);
            }
        }
    }

    @Override
    public void resizeSurface(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            // Get the dimensions of the display so we can center the video
            DisplayMetrics metrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;

            // Get the dimensions of the video
            int videoHeight = mediaPlayer.getVideoHeight();
            int videoWidth = mediaPlayer.getVideoWidth();

            // Figure out the new dimensions for the SurfaceView based on this
            float scaleFactor = Math.min(width / (float) videoWidth, height / (float) videoHeight);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Math.round(videoWidth * scaleFactor), Math.round(videoHeight * scaleFactor));
            // -1 is RelativeLayout.TRUE, so the surface is centered in its parent.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            mSurfaceView.setLayoutParams(lp);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super so it is in place when the back press finishes the
        // activity.
        setResult(RESULT_CANCELED, this.getIntentForSnapshot());
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (helper != null) {
            // The helper is disposed after super.onDestroy; the surface reference is dropped last.
            helper.dispose();
        }
        mSurfaceView = null;
    }
}
