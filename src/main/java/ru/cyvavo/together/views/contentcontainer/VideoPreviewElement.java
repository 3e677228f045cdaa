/*
 * Video thumbnail tile that sizes itself from a shared background bitmap, shows a duration label
 * and a centered action icon, and in play mode opens the record's video. Taps on the snapshot go
 * to the listener in mPreviewListener. The default listener installed by init sends them to
 * handlePreviewClick when not in edit mode, and a caller may replace it. Edit mode, trim support
 * and the original-sound flag each redraw the icons through updateActionIcon. The record id,
 * status and paths set by callers decide whether a tap opens the player or shows a message.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.R;
import ru.cyvavo.together.commands.videoplayer.InitVideoPlaylistCommand;
import ru.cyvavo.together.utils.TimeUtil;
import ru.cyvavo.together.utils.cache.StaticResources;
import ru.cyvavo.together.views.snapshot.SnapshotView;

public class VideoPreviewElement extends RelativeLayout implements IVideoPreviewElement {

    protected Drawable src;

    protected TextView text;

    protected ImageView actionIcon;
    protected ImageView trimIcon;
    protected SnapshotView screenView;

    protected ImageView screen;

    /**
     * Size of the shared background bitmap, plus its height-to-width ratio that onMeasure uses.
     */
    private int backW, backH;
    private float backImageAR;

    private Bitmap changePreviewDrawable;
    private Bitmap playDrawable;

    private Boolean editable = false;
    private boolean trimmable = false;

    /**
     * 0 is treated as not yet uploaded: the remote path is then ignored and the "not uploaded"
     * message is shown.
     */
    private int recordStatus = 0;
    private String localVideoPath = null;
    private String remoteVideoPath = null;

    private int cachedId = -1;

    protected ImageView soundIcon;
    private boolean originalSound = false;

    private OnEditActionsClickListener mPreviewListener;

    public VideoPreviewElement(Context context) {
        super(context);
        changePreviewDrawable = null;
        playDrawable = null;
        init();
    }
    /**
     * Only this constructor reads attributes; the one-argument form leaves src null.
     */
    public VideoPreviewElement(Context context, AttributeSet attrs){
        super(context, attrs);
        changePreviewDrawable = null;
        playDrawable = null;
        readArgs(context, attrs);
        init();
    }

    protected void readArgs(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BaseRowButton);
        src = a.getDrawable(10);
        a.recycle();
    }
    /**
     * Subclasses may override this to inflate another layout, but it must still set text and
     * contain the views init looks up.
     */
    protected void inflateView(){
        inflate(getContext(), R.layout.video_preview_element, this);
        text = (TextView) findViewById(R.id.duration_label);
    }
    protected void init() {

        inflateView();
        screenView = (SnapshotView) findViewById(R.id.frame_backrgound);
        trimIcon = (ImageView)findViewById(R.id.trim_button);
        soundIcon = (ImageView) findViewById(R.id.original_sound_indicator);

        // Sizes are read once here; for example, a 320x180 bitmap gives backImageAR 0.5625.
        Bitmap backBmp = StaticResources.getVideoPreviewBackBitmap();
        backW = backBmp.getWidth();
        backH = backBmp.getHeight();
        backImageAR = (float)backH / (float)backW;

        // This default sends play-mode taps to handlePreviewClick until a caller replaces the listener.
        setOnPreviewClickListener(new OnEditActionsClickListener() {

            public void onActionClick() {
                if (!editable)
                    handlePreviewClick();
            }

            public void onTrim() {
                // The mPreviewListener != this check matters because this default object is itself
                // mPreviewListener until replaced; calling it again would recurse without end.
                if (editable && (null != mPreviewListener) && (mPreviewListener != this))
                    mPreviewListener.onTrim();
            }
        });
        // Hooks the snapshot tap and fills the duration label for zero seconds. The action icon is
        // not created until the edit, trim or sound setter runs.
        setPlayable(true);
        setDuration(0);
    }

    protected void updateActionIcon() {

        // Created lazily, once per view, and centered on top of the children already inflated.
        if (actionIcon == null) {

            actionIcon = new ImageView(getContext());
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            lp.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lp.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);

            addView(actionIcon, lp);
        }

        // trim
        if (editable && trimmable) {
            // The trim button is shown and clickable only when edit and trim are both on;
            // otherwise its click listener is cleared too.
            trimIcon.setVisibility(View.VISIBLE);
            trimIcon.setOnClickListener(onTrimClick);
        }
        else {
            trimIcon.setVisibility(View.GONE);
            trimIcon.setOnClickListener(null);
        }

        // change
        if (editable) {
            // Each bitmap is fetched once and cached; a null result leaves the icon's previous
            // image in place.
            if (changePreviewDrawable == null)
                changePreviewDrawable = StaticResources.getVideoPreviewChangeBitmap();
            if (changePreviewDrawable != null)
                actionIcon.setImageBitmap(changePreviewDrawable);
            soundIcon.setVisibility(View.GONE);
        }
        // play
        else {
            if (playDrawable == null)
                playDrawable = StaticResources.getVideoPreviewPlayBitmap();
            if (playDrawable != null)
                actionIcon.setImageBitmap(playDrawable);
            // The original-sound indicator can appear only in play mode.
            soundIcon.setVisibility(originalSound ? View.VISIBLE : View.GONE);
        }
    }

    public void setOnPreviewClickListener(OnEditActionsClickListener mButtonEvents) {
        this.mPreviewListener = mButtonEvents;
    }

    protected void handlePreviewClick(){

        // With the default listener a tap never reaches this branch, since that listener calls
        // here only when not editable; it runs only on other calls.
        if (editable) {

            if (null != mPreviewListener)
                mPreviewListener.onActionClick();
        }
        else {

            String videoPath = null;
            // The remote path counts only when the status is not 0, and an existing local file
            // takes priority over it. Example: status 0 with only a remote path gives null and the
            // "not uploaded" message; status 2 with a remote path and a missing local file picks
            // the remote path.
            if (remoteVideoPath != null && recordStatus != 0) {
                videoPath = remoteVideoPath;
            }
            if (localVideoPath != null ) {
                File f = new File(localVideoPath);
                if (f.exists()) {
                    videoPath = localVideoPath;
                }
            }
            if (videoPath == null) {

                TLog.i(this, "No url for preview");
                if (recordStatus == 0) {
                    Toast.makeText(getContext(), getResources().getString(R.string.message_video_not_uploaded), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getContext(), getResources().getString(R.string.message_empty_video_path), Toast.LENGTH_LONG).show();
                }
            }
            else {
                TLog.i(this, "Open preview for " + videoPath);
                // The chosen path is only logged; openVideo builds the playlist from cachedId.
                openVideo();
            }
        }
    }
    protected void openVideo(){

        TLog.d(this, "Open video. useStandartPlayer: deprecated");
        InitVideoPlaylistCommand cmd = new InitVideoPlaylistCommand(getContext().getContentResolver(), Integer.valueOf(cachedId));
        // The command runs before its activity is started.
        cmd.run();
        cmd.startActivity(getContext());
    }

    public void setScreen(String remoteUrl, String localUrl) {
        screenView.setScreen(remoteUrl, localUrl);
    }

    public void setContentId(int contentId) {
        cachedId = contentId;
    }
    public int getContentId(){
        return cachedId;
    }

    public void hideDuration() {
        text.setVisibility(View.GONE);
    }

    public void setDuration(int seconds) {
        String time = TimeUtil.secondsToDuration(seconds);
        text.setText(time);
    }

    public void setPlayable(boolean isPlayable) {

        if (isPlayable) {
            if (screenView != null) {
                screenView.setOnClickListener(onBackScreenClick);
            }
        }
        else {
            if (screenView != null) {
                screenView.setOnClickListener(null);
            }
        }
    }

    public void setEditable(Boolean isEditable) {

        editable = isEditable;
        updateActionIcon();
    }
    public void setTrimable(boolean isTrimmable) {

        trimmable = isTrimmable;
        updateActionIcon();
    }
    public void setOriginalSound(boolean isSoundOriginal) {
        originalSound = isSoundOriginal;
        updateActionIcon();
    }
    public void setRecordStatus(int status) {
        recordStatus = status;
    }
    public void setRecordUrl(String localUrl, String remoteUrl) {
        localVideoPath = localUrl;
        remoteVideoPath = remoteUrl;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);

        int measuredW = 0;
        int measuredH = 0;

        // AT_MOST uses the bitmap's own size and ignores the offered width. EXACTLY keeps the
        // given width and derives the height from the ratio: 640 with 0.5625 gives 360. Any other
        // mode, such as UNSPECIFIED, measures 0 by 0.
        if (specWidthMode == MeasureSpec.AT_MOST)
        {
            measuredW = backW;
            measuredH = backH;

            // The snapshot view's layout params become the measured size plus this view's
            // paddings, replacing what the layout file gave it.
            screenView.getLayoutParams().width = measuredW + getPaddingsByWidth();
            screenView.getLayoutParams().height = measuredH + getPaddingsByHeight();
        }
        else if (specWidthMode == MeasureSpec.EXACTLY)
        {
            measuredW = specWidthSize;
            measuredH = (int)Math.floor((float)specWidthSize * backImageAR);

            screenView.getLayoutParams().width = measuredW + getPaddingsByWidth();
            screenView.getLayoutParams().height = measuredH + getPaddingsByHeight();
        }
        setMeasuredDimension(measuredW, measuredH);
    }
    protected int getPaddingsByWidth(){
        return getPaddingLeft() + getPaddingRight();
    }
    protected int getPaddingsByHeight(){
        return getPaddingBottom() + getPaddingTop();
    }

    private View.OnClickListener onBackScreenClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This goes straight to the listener; with the default listener a tap in edit mode
            // does nothing.
            if (null != mPreviewListener)
                mPreviewListener.onActionClick();
        }
    };

    private View.OnClickListener onTrimClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With the default listener this leads nowhere, since its onTrim forwards only to a
            // different listener.
            if (null != mPreviewListener)
                mPreviewListener.onTrim();
        }
    };
}
