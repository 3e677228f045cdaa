/*
 * Shows one album as a card with an editable name, a snapshot preview, a status indicator,
 * soundtrack and border selectors, and play, share and export buttons. Button clicks are forwarded
 * to the AlbumCardPresenter singleton. initialize reads album fields from ContentValues and keeps
 * the raw statuses. updateListParams later combines those statuses with a cursor over the album's
 * items to choose the status shown and the first item's snapshot. Name edits are autosaved: each
 * change restarts a two-second countdown, and the name is saved when the countdown ends, when the
 * keyboard's Done action fires, or when the view is detached.
 */
package ru.cyvavo.together.views.album;

import android.animation.LayoutTransition;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.presenters.AlbumCardPresenter;
import ru.cyvavo.together.presenters.albumhelper.VideoGroupAlbumStatusHelper;
import ru.cyvavo.together.utils.ContentResolverUtils;
import ru.cyvavo.together.utils.Utils;
import ru.cyvavo.together.views.controls.AlbumSelectionRowButton;
import ru.cyvavo.together.views.list.AlbumStatusView;
import ru.cyvavo.together.views.snapshot.AlbumSnapshotView;

public class AlbumCardView extends CardView implements View.OnClickListener {
    /**
     * Fraction of the screen height given to the snapshot area. For example, on a 1920-pixel-tall
     * screen the image container gets (int)(1920 * 0.3) = 576 pixels.
     */
    public static final float IMAGE_HEIGHT_MULTIPLIER = 0.3f;
    private ViewGroup buttonsHolder;
    private EditText titleTextView;
    private AlbumStatusView statusView;
    private View playBtn;
    private View emptyText;
    private AlbumSnapshotView snapshotView;

    public AlbumCardView(Context context) {
        super(context);
        init();
    }

    public AlbumCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AlbumCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private AlbumSelectionRowButton soundtrackButton;
    private AlbumSelectionRowButton borderButton;
    /**
     * The autosave countdown runs for 2000 ms. Its 100 ms ticks do nothing; only onFinish acts.
     */
    private static final int TIMER_DURATION = 2000,TIMER_TICK = 100;
    private AlbumNameTextChangedTimer mTimer;

    /**
     * One timer per pending name. It remembers the text it was started for, so repeated change
     * callbacks with the same text do not restart the wait.
     */
    private class AlbumNameTextChangedTimer extends CountDownTimer {
        private AlbumNameTextChangedTimer(String txt,long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            text=txt;
        }
        private String text;
        /**
         * Set when the countdown completes, which lets dispose tell whether the pending name was
         * already saved.
         */
        private boolean finished;
        @Override
        public void onTick(long millisUntilFinished) {
        }
        @Override
        public void onFinish() {
            finished = true;
            // Passes false, so an empty name is neither saved nor restored here; only the Done
            // action restores the old title.
            saveAlbumName(false);
        }
        public final String getText() {
            return text;
        }
    }

    private void init() {
        inflate(getContext(), R.layout.album_card_layout, this);
        setImageSize();

        titleTextView = (EditText) findViewById(R.id.album_card_name);
        titleTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveAlbumName(true);
                }
                // Returning false lets the editor's default handling of the action continue.
                return false;
            }
        });

        titleTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void afterTextChanged(Editable editable) {
                Log.e("text", "text changed to = " + editable);
                String text= editable.toString();
                // The first edit creates the timer. Later edits cancel and replace it only when
                // the text differs from the text it was started with. For example, typing "a" and
                // then "ab" within two seconds saves only "ab", once the wait ends.
                if(mTimer==null){
                    initAndStartTimer(text);
                }else{
                    synchronized (mTimer) {
                            if (!mTimer.getText().equals(text)) {//текущий чем тот, который был.
                                mTimer.cancel();
                                initAndStartTimer(text);
                            }
                    }
                }
            }
            // Overwrites mTimer, so callers cancel the old timer first to avoid a second save.
            private final void initAndStartTimer(String text){
                mTimer = new AlbumNameTextChangedTimer(text,TIMER_DURATION, TIMER_TICK);
                mTimer.start();
            }
        });
        soundtrackButton = (AlbumSelectionRowButton) findViewById(R.id.album_card_select_track);
        soundtrackButton.setOnClickListener(this);
        Utils.applyLollipopRipple(soundtrackButton);

        borderButton = (AlbumSelectionRowButton) findViewById(R.id.album_card_select_border);
        borderButton.setOnClickListener(this);
        Utils.applyLollipopRipple(borderButton);

        buttonsHolder = (ViewGroup) findViewById(R.id.album_card_container_btns);
        View tmp = findViewById(R.id.album_card_btn_share);
        tmp.setOnClickListener(this);
        Utils.applyLollipopRipple(tmp);
        tmp = findViewById(R.id.album_card_btn_export);
        tmp.setOnClickListener(this);
        Utils.applyLollipopRipple(tmp);
        playBtn = findViewById(R.id.album_card_btn_play);
        playBtn.setOnClickListener(this);
        emptyText = findViewById(R.id.album_card_empty_text);
        // buttonsHolder is assigned above, so the animation setup has to come after it.
        enableLayoutAnimations(true);
        snapshotView = (AlbumSnapshotView)findViewById(R.id.album_card_image);
        statusView = (AlbumStatusView) findViewById(R.id.album_card_status);
        // Status 5 is the only value that shows the action buttons. Starting with it keeps them
        // visible until updateListParams reports another status.
        setStatus(5);
    }

    private void setImageSize() {
        View imageContainer = findViewById(R.id.album_card_image_container);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The height comes from the whole display, not from the card's parent.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (metrics.heightPixels * IMAGE_HEIGHT_MULTIPLIER));
        imageContainer.setLayoutParams(params);
    }

    public final void enableLayoutAnimations(boolean state) {
            setAnimateLayoutChanges(buttonsHolder, state);
            setAnimateLayoutChanges((ViewGroup) findViewById(R.id.album_card_container), state);
            setAnimateLayoutChanges(this, state);
    }
    /**
     * Reuses the group's existing LayoutTransition or creates a new one, then toggles only its
     * CHANGING animations. Below API 16 that type can't be toggled, so the transition is set with
     * its defaults.
     */
    public static final void setAnimateLayoutChanges(ViewGroup view, boolean enabled) {
        LayoutTransition lt = view.getLayoutTransition();
        if (lt ==null) {
            lt = new LayoutTransition();
        }
        if(Build.VERSION.SDK_INT >= 16) {
            if(enabled)
            {lt.enableTransitionType(LayoutTransition.CHANGING);}
            else
            {lt.disableTransitionType(LayoutTransition.CHANGING);}
        }
        view.setLayoutTransition(lt);
    }

    private void setSelectedBorderId(int borderRemoteId) {
        if (borderButton != null) {

            // Only positive ids count as a chosen border. 0 or the -1 default from initialize
            // clears the label and leaves the presenter's changed flag untouched.
            if (borderRemoteId > 0) {
                AlbumCardPresenter.getInstance().setDataWasChanged(true);

                // Runs a content resolver query on the calling thread.
                String borderName = ContentResolverUtils.getBorderNameByRemoteId(TogetherApplication.getInstance().getContentResolver(), borderRemoteId);//could be heavy
                borderButton.setInfoText(borderName);
            } else {
                borderButton.setInfoText(null);
            }
        }
    }

    private void setSoundtrackTitle(String title) {
        if (soundtrackButton != null) {
            soundtrackButton.setInfoText(title);
            // A null title clears the label without marking the album as changed.
            if (title !=null) {
                AlbumCardPresenter.getInstance().setDataWasChanged(true);
            }
        }
    }

    private void setStatus(int status) {
        if (statusView != null) {
            statusView.setStatus(status);
            if (buttonsHolder != null) {
                // The buttons are shown only in status 5 and are removed from the layout
                // otherwise.
                buttonsHolder.setVisibility(status == 5 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Empty text is never saved. With replaceEmptyWithOld, the field is refilled with the
     * presenter's last known title and the cursor moves to its end; otherwise the field stays
     * empty.
     */
    public final void saveAlbumName(boolean replaceEmptyWithOld) {
        if (titleTextView != null) {
            String text = titleTextView.getText().toString();
            if (text == null || (text != null && text.isEmpty())) {
                if (replaceEmptyWithOld) {
                    String oldTitle = AlbumCardPresenter.getInstance().albumTitle;
                    titleTextView.setText(oldTitle);
                    if (oldTitle!=null && !oldTitle.isEmpty()) {
                        titleTextView.setSelection(oldTitle.length());
                    }
                }
            } else {
                AlbumCardPresenter.getInstance().saveAlbumName(text);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.album_card_btn_play:
                AlbumCardPresenter.getInstance().playVideo();
                break;
            case R.id.album_card_select_track:
                AlbumCardPresenter.getInstance().selectTrack();
                break;
            case R.id.album_card_select_border:
                AlbumCardPresenter.getInstance().selectBorder();
                break;
            case R.id.album_card_btn_share:
                AlbumCardPresenter.getInstance().shareVideo();
                break;
            case R.id.album_card_btn_export:
                AlbumCardPresenter.getInstance().exportVideo();
                break;
        }
    }

    public final void showSnapshot(String remoteUrl, String localUrl) {
        if (snapshotView != null) {
            snapshotView.setScreen(remoteUrl, localUrl);
        }
    }

    /**
     * A null title keeps the current text but still moves the cursor to the end. A title equal to
     * the current text returns early, which skips setText and so does not trigger the text
     * watcher. Titles containing the new-album string become a hint over an empty field, so the
     * user types a fresh name instead of editing that one.
     */
    public final void setTitle(String title) {
        if (titleTextView != null) {
            if (title != null) {
                if(title.equals(titleTextView.getText().toString()))return;

                if (title != null && title.contains(getResources().getString(R.string.newAlbum))) {
                    titleTextView.setText("");
                    titleTextView.setHint(title);
                } else {
                    titleTextView.setText(title);
                }
            }
            titleTextView.setSelection(titleTextView.getText() == null?0:titleTextView.getText().length());
        }
    }

    /**
     * Raw statuses from initialize, where -1 means the key was absent. remoteStatus and
     * downloadStatus are passed to the status helper in updateListParams.
     */
    private int remoteStatus = -1;
    private int localStatus = -1;
    private int downloadStatus = -1;

    /**
     * Absent keys fall back to null or -1, so a partial ContentValues still resets the soundtrack,
     * border and status fields. A null cv changes nothing.
     */
    public void initialize(ContentValues cv) {
        if (cv != null) {
            setTitle(cv.getAsString("title"));
            String soundtrackTitle = (cv.get("soundtrackTitle") != null ?
                    cv.getAsString("soundtrackTitle") :
                    null);

            setSoundtrackTitle(soundtrackTitle);

            int borderRemoteId = -1;
            if (cv.get("borderRemoteId") != null) {
                borderRemoteId = cv.getAsInteger("borderRemoteId");
            }
            setSelectedBorderId(borderRemoteId);

            remoteStatus = cv.get("status") != null ? cv.getAsInteger("status") : -1;
            localStatus = cv.get("statusLocal") != null ? cv.getAsInteger("statusLocal") : -1;
            downloadStatus = cv.get("downloadState") != null ? cv.getAsInteger("downloadState") : -1;
            if (statusView != null) {
                statusView.setAlbumId(cv.get("albumID") != null ? cv.getAsInteger("albumID") : -1);
            }
        }
    }

    /**
     * Must run after initialize, because the helper is built from the statuses it stored. The
     * snapshot comes from the cursor's first row. An empty cursor updates only the status, and a
     * null or closed cursor changes nothing.
     */
    public void updateListParams(Cursor listCursor) {
        if (listCursor != null && !listCursor.isClosed()) {
            VideoGroupAlbumStatusHelper statusHelper;
            statusHelper = new VideoGroupAlbumStatusHelper(remoteStatus, downloadStatus);
            int statusToView = statusHelper.changeCursor(listCursor);
            setStatus(statusToView);
            if (listCursor.moveToFirst()) {
                String remoteOriginal = listCursor.getString(listCursor.getColumnIndex("snapshotImageURL600"));
                String localSnapshot = listCursor.getString(listCursor.getColumnIndex("snapshotLocalURL"));
                showSnapshot(remoteOriginal, localSnapshot);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reports the height after every measure pass, and the framework may run several passes
        // per layout.
        AlbumCardPresenter.getInstance().setAlbumCardSize(getMeasuredHeight());
    }

    public final void setPlayButtonVisibility(int visibility) {
        if (playBtn != null) {
            playBtn.setVisibility(visibility);
        }
    }
    public final void setEmptyTextVisibility(int visibility) {
        if (emptyText != null) {
            emptyText.setVisibility(visibility);
        }
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching flushes any pending name edit through dispose.
        dispose();
    }

    /**
     * Cancels a pending autosave and saves the current name at once, so recent edits are kept.
     */
    public final void dispose() {
        if (mTimer != null) {
            mTimer.cancel();
            // A countdown that finished has already run saveAlbumName, so it is not saved twice.
            if (!mTimer.finished) {
                saveAlbumName(false);
            }
        }
        // Clearing the timer means the next edit starts a fresh countdown.
        mTimer=null;
    }
}
