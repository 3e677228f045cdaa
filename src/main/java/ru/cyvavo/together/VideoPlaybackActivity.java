/*
 * Runs a full-screen playback screen that shows video on a SurfaceView, or pictures on two
 * overlaid snapshot views, and hands the playback work to a PlaybackHelper, which calls back
 * through IPlaybackActivity. onCreate registers on the application event bus, then builds the
 * helper before the UI, because initUI reads the helper's title, current player and surface
 * callback. The top and bottom control bars fade out five seconds after they appear, and taps
 * either restart that timer or bring the bars back. Dialogs are shown one at a time through a
 * single cached reference. A NeedLoadRecordEvent from the bus asks the user to download the
 * record, and onDestroy undoes the bus registration and the surface callbacks.
 */
package ru.cyvavo.together;

import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.eventbus.Subscribe;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.events.manager.upload.record.NeedLoadRecordEvent;
import ru.cyvavo.together.manager.GAManager;
import ru.cyvavo.together.presenters.IPlaybackActivity;
import ru.cyvavo.together.presenters.PlaybackHelper;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.views.helpers.ImageVideoPlayer;
import ru.cyvavo.together.views.playback.CloseButton;
import ru.cyvavo.together.views.playback.LeftTimeButton;
import ru.cyvavo.together.views.playback.MuteButton;
import ru.cyvavo.together.views.playback.NextButton;
import ru.cyvavo.together.views.playback.PauseButton;
import ru.cyvavo.together.views.playback.PlayButton;
import ru.cyvavo.together.views.playback.PlayedTimeButton;
import ru.cyvavo.together.views.playback.PrevButton;
import ru.cyvavo.together.views.playback.ShareButton;
import ru.cyvavo.together.views.playback.SoundButton;
import ru.cyvavo.together.views.playback.TitleButton;
import ru.cyvavo.together.views.playback.VideoPlayerSeekBar;
import ru.cyvavo.together.views.playback.VideoPlayerVolumeBar;
import ru.cyvavo.together.views.snapshot.SnapshotView;

/**
 * The IPlaybackActivity methods overridden here (surface holder access, resizeSurface,
 * updateTitle, attachMediaPlayertoUI) let the helper drive the screen without touching its views
 * directly.
 */
public class VideoPlaybackActivity extends ActionBarActivity implements IPlaybackActivity{
    /**
     * Intent extra keys; OFFSET, when present, gives the start index handed to the helper in
     * initHelper.
     */
    public final static String TITLE = "title";
    public final static String URL_TAG = "recordUrl";
    public final static String RECORD_ID_TAG = "recordId";
    public final static String OFFSET = "offset";
    public final static String PLAY_LIST_DATA = "playListData";

    /**
     * Dialog ids matched in openDialog's switch, which also accepts several DialogUtil ids.
     */
    public final static int DIALOG_LOADING      = 2;
    public final static int DIALOG_BAD_URL      = 3;
    public static final int DIALOG_CANT_PLAY_SOUNDTRACK = 7;
    public static final int DIALOG_PLAYLIST_WITH_REMOTE_ITEMS = 6;
    public static final int DIALOG_PLAYLIST_LOCAL_ALBUM = 8;
    public static final int DIALOG_PLAYLIST_REMOTE_ALBUM = 9;
    public static final int DIALOG_ASK_FOR_DOWNLOAD = 10;
    
    private ViewGroup group;
    
    private PlaybackHelper helper;
    
    /**
     * The only dialog currently shown, or null; openDialog always dismisses it before building
     * another.
     */
    private MaterialDialog cachedDialog;
    /**
     * Supplied by the helper through setmHolder; onDestroy removes the helper callback from it
     * before clearing it.
     */
    private SurfaceHolder mHolder;
    private SurfaceView mSurfaceView;
    private SnapshotView borderView;
    private SnapshotView imageHolder;
    private ProgressBar bufferingBar;
    protected TextView label;
    /**
     * Starts at 0, which matches neither the portrait nor the landscape constant, unless
     * initDeviceOrientation finds the screen rotated; so the first real orientation change always
     * passes the check in onConfigurationChanged.
     */
    private int lastOrientation;
    private LinearLayout topControlBar;
    private LinearLayout bottomControlBar;
    /**
     * Created in initHelper with the no-argument constructor, so it is bound to the main looper
     * and hideControlsRunnable runs on the UI thread.
     */
    private Handler controlBarHandler;
    /**
     * 5 * 1000 = 5000 ms before the control bars fade out.
     */
    private static final long HIDE_CONTROL_BAR_DELAY = 5 * 1000;
    
    /**
     * Captured when the activity is constructed and cleared in onDestroy, so subscribe/unsubscribe
     * must run while it is still set.
     */
    private TogetherApplication app = TogetherApplication.getInstance();
    public GAManager ga = app.ga;
          
 // ------------ Buttons Controllers
    /** Top button bar */
    private CloseButton btnClose;
    private ShareButton btnShare;
    private TitleButton btnTitle;
    private PlayedTimeButton btnPlayedTime;
    private LeftTimeButton btnLeftTime;
    /** Middle */
    private PrevButton btnPrev;
    private PauseButton btnPause;
    private PlayButton btnPlay;
    private NextButton btnNext;
    /** Lower button bar */
    private SoundButton btnSound;
    private VideoPlayerSeekBar seekBar;
    private MuteButton btnMute;
    private VideoPlayerVolumeBar volumeBar;
  //------------
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // subscribe comes first, then initHelper before initUI, because initUI needs helper for
        // the surface callback, the title and attachMediaPlayertoUI.
        super.onCreate(savedInstanceState);
        subscribe();
        setContentView(R.layout.activity_video_playback);
        initHelper();
        initUI();
    }
    
    protected void subscribe() {
        try {
            // Registering lets the @Subscribe method below receive events; any exception from the
            // bus is swallowed.
            app.eventBus.register(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ga.startActivity(this);
        // Balanced by releaseBinding in onStop.
        app.acquireBinding();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        helper.onActivityResume();
    }

    /**
     * If both bars are visible, a tap pushes the hide back by a full delay; otherwise it reveals
     * them.
     */
    private View.OnClickListener autoHideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(topControlBar != null && bottomControlBar != null) {
            	if(topControlBar.getVisibility() == View.VISIBLE && bottomControlBar.getVisibility() == View.VISIBLE) {
            		// Removing before posting keeps a single pending hide: a tap 3 s after the
            		// bars appear moves the fade from the 5 s mark to the 8 s mark.
            		controlBarHandler.removeCallbacks(hideControlsRunnable);
            		controlBarHandler.postDelayed(hideControlsRunnable, HIDE_CONTROL_BAR_DELAY);
            	} else {
            		// showControlBar posts its own delayed hide, so nothing more is scheduled
            		// here.
            		showControlBar();
            	}
            }
        }
    };
    
    private void initUI() {
        group = (ViewGroup) findViewById(R.id.videoPlayerView);
        
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        group.setOnClickListener(autoHideClickListener);

        mSurfaceView = (SurfaceView) group.findViewById(R.id.videoPlaybackSurface);
        // The helper acts as the SurfaceHolder.Callback, so it must already exist when initUI
        // runs.
        mSurfaceView.getHolder().addCallback(helper);
        // Top button bar
        btnClose = (CloseButton) group.findViewById(R.id.close);
        btnShare = (ShareButton) group.findViewById(R.id.share);
        btnTitle = (TitleButton) group.findViewById(R.id.videoPlayerLabel);
        btnPlayedTime = (PlayedTimeButton) group.findViewById(R.id.playedTime);
        btnLeftTime = (LeftTimeButton) group.findViewById(R.id.leftTime);

        // Middle
        btnPrev = (PrevButton) group.findViewById(R.id.prev);
        // The middle and lower buttons get the same auto-hide listener as the background taps.
        btnPrev.setActivityClickListener(autoHideClickListener);
        
        btnPause = (PauseButton) group.findViewById(R.id.pause);
        btnPause.setActivityClickListener(autoHideClickListener);
        
        btnPlay = (PlayButton) group.findViewById(R.id.play);
        btnPlay.setActivityClickListener(autoHideClickListener);

        btnNext = (NextButton) group.findViewById(R.id.next);
        btnNext.setActivityClickListener(autoHideClickListener);

        // Lower button bar
        btnMute = (MuteButton) group.findViewById(R.id.mute);
        btnMute.setActivityClickListener(autoHideClickListener);
        btnSound = (SoundButton) group.findViewById(R.id.sound);
        btnSound.setActivityClickListener(autoHideClickListener);
        
        seekBar = (VideoPlayerSeekBar) group.findViewById(R.id.seekBar);
        volumeBar = (VideoPlayerVolumeBar) group.findViewById(R.id.volumeBar);
        bufferingBar = (ProgressBar) group.findViewById(R.id.videoplayer_buffering);
        // With a multiply colour whose RGB parts are all 0, LightingColorFilter drops the
        // drawable's own colour and adds the label text colour, so the spinner is drawn in that
        // flat colour.
        bufferingBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000,
                getResources().getColor(R.color.button_label_text_color)));
        
        imageHolder = (SnapshotView) group.findViewById(R.id.videoPlaybackPhoto);
        imageHolder.setOnClickListener(autoHideClickListener);
        imageHolder.setStubImageResource(0);
        borderView = (SnapshotView) group.findViewById(R.id.videoPlaybackBorder);
        // Runs after every control field is assigned; it does nothing while the helper has no
        // current player.
        attachMediaPlayertoUI();

        topControlBar = (LinearLayout) group.findViewById(R.id.top_control_bar);
        topControlBar.setOnClickListener(autoHideClickListener);
        bottomControlBar = (LinearLayout) group.findViewById(R.id.bottom_control_bar);
        bottomControlBar.setOnClickListener(autoHideClickListener);

        // Null or empty titles are ignored by updateTitle, leaving the layout's text.
        updateTitle(helper.title);
        
        //click listeners for top bar
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the helper when there is one, and falls back to a plain finish
                // otherwise.
                if (helper != null) {
                    helper.finishActivity();
                } else {
                    finish();
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
            	helper.shareAlbum();
            }
        }); 
        // Must follow the bottomControlBar lookup, since it may change that bar's orientation.
        initDeviceOrientation();
    }

    private void initDeviceOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            // In portrait rotations lastOrientation stays 0 and the bar keeps the orientation from
            // the layout.
            if (rotation == 1 || rotation == 3) {// rotated by 90 or 270 degrees: landscape
                lastOrientation = Configuration.ORIENTATION_LANDSCAPE;
                bottomControlBar.setOrientation(LinearLayout.HORIZONTAL);
            }
        }
    }
    
    private Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			hideControlBar();
		}
	};
	
	/**
	 * Hides only when both bars are visible; INVISIBLE keeps their layout space so the video does
	 * not shift.
	 */
	private void hideControlBar() {
        if(topControlBar != null && bottomControlBar != null &&
        		topControlBar.getVisibility() == View.VISIBLE && bottomControlBar.getVisibility() == View.VISIBLE) {
    		// One animation instance is set on both bars so they fade in step.
    		Animation animFadeOut = AnimationUtils.loadAnimation(VideoPlaybackActivity.this, android.R.anim.fade_out);
    		topControlBar.setAnimation(animFadeOut);
    		bottomControlBar.setAnimation(animFadeOut);
        	topControlBar.setVisibility(View.INVISIBLE);
        	bottomControlBar.setVisibility(View.INVISIBLE);
        }
	}

	private void showControlBar() {
        if(topControlBar != null && bottomControlBar != null &&
        		topControlBar.getVisibility() != View.VISIBLE && bottomControlBar.getVisibility() != View.VISIBLE) {
    		Animation animFadeIn = AnimationUtils.loadAnimation(VideoPlaybackActivity.this, android.R.anim.fade_in);
    		topControlBar.setAnimation(animFadeIn);
    		bottomControlBar.setAnimation(animFadeIn);
        	topControlBar.setVisibility(View.VISIBLE);
        	bottomControlBar.setVisibility(View.VISIBLE);
        	controlBarHandler.postDelayed(hideControlsRunnable, HIDE_CONTROL_BAR_DELAY);
        }
	}

	//attach the current media player to all UI controls
    @Override
    public void attachMediaPlayertoUI() {
        // Hands the same current player to every control; called from initUI and, through
        // IPlaybackActivity, from the helper side.
        if (helper != null && helper.currentMP != null) {
            if (btnShare != null) btnShare.setMediaPlayer(helper.currentMP);
            if (btnClose != null) btnClose.setMediaPlayer(helper.currentMP);
            if (btnTitle != null) btnTitle.setMediaPlayer(helper.currentMP);
            if (btnPlayedTime != null) btnPlayedTime.setMediaPlayer(helper.currentMP);
            if (btnLeftTime != null) btnLeftTime.setMediaPlayer(helper.currentMP);

            if (btnPrev != null) btnPrev.setMediaPlayer(helper.currentMP);
            if (btnPause != null) btnPause.setMediaPlayer(helper.currentMP);
            if (btnPlay != null) btnPlay.setMediaPlayer(helper.currentMP);
            if (btnNext != null) btnNext.setMediaPlayer(helper.currentMP);

            if (seekBar != null) seekBar.setMediaPlayer(helper.currentMP);
            if (btnSound != null) btnSound.setMediaPlayer(helper.currentMP);
            if (btnMute != null) btnMute.setMediaPlayer(helper.currentMP);
            if (volumeBar != null) volumeBar.setMediaPlayer(helper.currentMP);
        }
    }

    private void initHelper() {
        helper = new PlaybackHelper(this);
        // The start index is set only when the OFFSET extra exists, so the 0 default passed to
        // getIntExtra is never used here.
        if(getIntent() != null && getIntent().getExtras().containsKey(OFFSET)) {
            helper.setStartIndex(getIntent().getIntExtra(OFFSET, 0));
        }

        controlBarHandler = new Handler();
        // This first post hides the bars five seconds after creation even if the user never taps.
        controlBarHandler.postDelayed(hideControlsRunnable, HIDE_CONTROL_BAR_DELAY);
    }

    @Override
    public SurfaceHolder getmHolder() {
        return mHolder;
    }

    @Override
    public void setmHolder(SurfaceHolder mHolder) {
        this.mHolder = mHolder;
    }

    public SnapshotView getImageHolder() {
        return imageHolder;
    }
    
    public SnapshotView getBorderHolder() {
        return borderView;
    }

    public void updateBuffering(boolean show) {
        if(bufferingBar != null) {
            // GONE removes the spinner from layout rather than just hiding it.
            bufferingBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateTitle(String value) {
        if (btnTitle != null && value != null && !value.isEmpty()) {
            btnTitle.setText(value);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reacts only when the orientation value actually changes, refitting the surface to the
        // new screen size.
        if (newConfig.orientation != lastOrientation) {
            lastOrientation = newConfig.orientation;
            if (helper != null && helper.currentMP != null) {
                resizeSurface(helper.currentMP);
            }
            // Portrait stacks the bottom controls vertically, and landscape lays them out in a
            // row.
            if (lastOrientation == Configuration.ORIENTATION_PORTRAIT) {
                bottomControlBar.setOrientation(LinearLayout.VERTICAL);
            } else if (lastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            	bottomControlBar.setOrientation(LinearLayout.HORIZONTAL);
            }
        }
    }

    @Override
    public void resizeSurface(MediaPlayer mp) {
        // Aspect-fits the media to the screen. For example, with a 1080x1920 screen and a 1280x720
        // video: kw = 0.84375 and kh ≈ 2.667, so kmin = 0.84375 and the views become 1080x608
        // (607.5 rounded), centred.
        if(mp != null) {
            DisplayMetrics screenMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
            try {
                float videoWidth = mp.getVideoWidth();
                float videoHeight = mp.getVideoHeight();
                // Without video dimensions, an ImageVideoPlayer in mode 0 is sized to the full
                // screen; any other player leaves the layout untouched.
                if ((0 == videoWidth) || (0 == videoHeight)) {
                    if ((mp instanceof ImageVideoPlayer) && (((ImageVideoPlayer)mp).getImagePlayingMode() == 0) ){
                        videoWidth = screenMetrics.widthPixels;
                        videoHeight = screenMetrics.heightPixels;
                    }else{
                        return;
                    }
                }
                float kw = screenMetrics.widthPixels / videoWidth;
                float kh = screenMetrics.heightPixels / videoHeight;
                float kmin = Math.min(kw, kh);

                // One params object is shared by the surface and both snapshot views, so all three
                // overlap exactly.
                RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(Math.round(videoWidth * kmin), Math.round(videoHeight * kmin));
                l.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                mSurfaceView.setLayoutParams(l);
                imageHolder.setLayoutParams(l);
                borderView.setLayoutParams(l);
            } catch (IllegalStateException ex) {
                TLog.e(this, "Resize surface error: ", TLog.getStackTraceString(ex));
            }
        }
    }

    public void openDialog(int dialogId) {
        // Dismisses any previous dialog first; an id not matched below leaves cachedDialog null,
        // so nothing is shown.
        closeDialog();

        switch (dialogId) {
            case DIALOG_BAD_URL:
                cachedDialog = DialogUtil.buildDialog(this, "DialogDarkError", dialogId,
                        R.string.message_receive_problem,
                        null, 0, 0, null);
                break;
            case DIALOG_PLAYLIST_WITH_REMOTE_ITEMS:
                cachedDialog = DialogUtil.buildDialog(this, "DialogDarkInfo", dialogId,
                        R.string.message_playlist_with_remote_items,
                        null, 0, 0, null);
                break;
            case DIALOG_CANT_PLAY_SOUNDTRACK:
                cachedDialog = DialogUtil.buildDialog(this, "DialogDarkError", dialogId,
                        R.string.message_cant_play_soundtrack,
                        null, 0, 0, null);
                break;
            case DIALOG_PLAYLIST_LOCAL_ALBUM:
                cachedDialog = DialogUtil.buildDialog(this, "DialogDarkInfo", dialogId,
                        R.string.message_playlist_of_local_album,
                        null, 0, 0, null);
                break;
            case DIALOG_PLAYLIST_REMOTE_ALBUM:
                cachedDialog = DialogUtil.buildDialog(this, "DialogDarkInfo", dialogId,
                        R.string.message_playlist_of_remote_album,
                        null, 0, 0, null);
                break;
            case DIALOG_ASK_FOR_DOWNLOAD:
                // The callback is read from the static DialogUtil.currentButtonsCallback when the
                // dialog is built, so it must be stored before this id is opened.
                cachedDialog = DialogUtil.buildDialog(this, "DialogLightInfo", dialogId,
                        R.string.message_ask_download,
                        null, 
                        R.string.message_ask_download_positive,
                        R.string.message_ask_download_negative,
                        DialogUtil.currentButtonsCallback);
                break;
            case DialogUtil.DIALOG_WAIT:
                cachedDialog = DialogUtil.dialog(this, "DialogDarkLoad", dialogId);
                break;
            case DialogUtil.DIALOG_CHECK_INTERNET:
                cachedDialog = DialogUtil.dialog(this, "DialogDarkError", dialogId);
                break;
            case DialogUtil.DIALOG_NO_VALID_URLS:
                cachedDialog = DialogUtil.dialog(this, "DialogDarkError", dialogId);
                break;
            default:
                break;
        }
        if(cachedDialog != null) {
            cachedDialog.show();
        }
    }

    public void closeDialog() {
        if(cachedDialog != null) {
            // Cleared after dismissing so a later closeDialog or finish does not dismiss it twice.
            cachedDialog.dismiss();
            cachedDialog = null;
        }
    }

    @Override
    protected void onStop() {
        // Tells the helper to stop before the application binding taken in onStart is released.
        ga.stopActivity(this);
        helper.onActivityStop();
        app.releaseBinding();
        super.onStop();        
    }

    @Override
    protected void onPause() {
        helper.onActivityPause();
        super.onPause();
    }
    
    @Override
    public void finish() {
        // Dismisses the dialog before the activity goes, and swaps in the no_image stub; any
        // Throwable from super.finish is printed and swallowed.
        closeDialog();
        if(imageHolder != null) {
            imageHolder.setStubImageResource(R.drawable.no_image);
        }
        try {
            super.finish();
        } catch (Throwable t) {
            t.printStackTrace();
        }     
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys change the music stream with no sound or vibration and return true,
        // consuming the event; the switch reads the key code from the event, not from the
        // parameter.
        boolean result = true;
        AudioManager audio = helper.audioManager;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
    
    @Subscribe
    public final void onNeedLoadVideoEvent(NeedLoadRecordEvent event) {
        // Events without an item are dropped; Guava's EventBus calls subscribers on the posting
        // thread, so the dialog is opened through runOnUiThread.
        if (event == null || event.getItem() == null)
            return;
        event.getItem();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAskForDownloadDialog();
            }
        });
    }
    
    private final void showAskForDownloadDialog() {
        // Yes starts the download and closes the screen; No just closes it.
        DialogUtil.TogetherDialogCallback callback = new DialogUtil.TogetherDialogCallback() {
            
            @Override
            public void onPositive(MaterialDialog dialog, int id) {
                downloadRecord();
            }
            
            @Override
            public void onNegative(MaterialDialog dialog, int id) {
                finish();
            }
        };
        // Stored statically before openDialog, because the DIALOG_ASK_FOR_DOWNLOAD case reads this
        // field when it builds the dialog.
        DialogUtil.currentButtonsCallback = callback;
        openDialog(DIALOG_ASK_FOR_DOWNLOAD);
    }
    
    private final void downloadRecord() {
        if (helper != null) {
            // Records with an album go to the albums controller, others to the single-record
            // controller, both keyed by the helper's localId; the screen finishes either way.
            if (helper.playlistData.album != null)
                TogetherApplication.getInstance().downloadingAlbumsController.start(helper.localId, false);
            else
                TogetherApplication.getInstance().downloadingController.start(helper.localId, false);
        }
        finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending hide so the runnable does not touch views of a destroyed activity.
        controlBarHandler.removeCallbacks(hideControlsRunnable);
        closeDialog();
        // Must run before app is cleared, because unsubscribe reaches the event bus through app.
        unsubscribe();
        ga = null;
        app = null;
        if (helper != null)
            helper.dispose();
        mSurfaceView.getHolder().removeCallback(helper);
        mSurfaceView = null;
        if (mHolder != null)
            mHolder.removeCallback(helper);
        helper = null;
        mHolder = null;
    }
    
    /**
     * Mirrors subscribe; exceptions from the bus, such as those for an object that is not
     * registered, are ignored.
     */
    protected void unsubscribe() {
        try {
            app.eventBus.unregister(this);
        } catch (Exception e) {
        }
    }
}
