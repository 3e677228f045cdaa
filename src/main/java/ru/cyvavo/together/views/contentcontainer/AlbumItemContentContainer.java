/*
 * FrameLayout card for one album item that inflates its layout, wires the edit, sound and play
 * buttons to itself and sends clicks to the shared AlbumCardPresenter singleton. The setters only
 * store the id, type and sound flag that onClick reads later, so they should run before the card
 * can be clicked. Its size follows the pixel bounds of the empty-album drawable. Those bounds are
 * read once and cached in StaticResources fields that BasePhotoPreviewElement also fills and
 * reads.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.cyvavo.together.R;
import ru.cyvavo.together.presenters.AlbumCardPresenter;
import ru.cyvavo.together.utils.TimeUtil;
import ru.cyvavo.together.utils.cache.StaticResources;
import ru.cyvavo.together.views.controls.TogetherButton;
import ru.cyvavo.together.views.controls.TogetherToggleButton;
import ru.cyvavo.together.views.fragments.AddTransitionEffectFragment;
import ru.cyvavo.together.views.snapshot.AlbumSnapshotView;

public class AlbumItemContentContainer extends FrameLayout implements View.OnClickListener {
    private TogetherToggleButton mSoundBtn;
    private TogetherButton mEditBtn;
    private TextView mDurationText;
    private AlbumSnapshotView mSnapshot;
    private View mPlayButton;
    /**
     * Height in pixels of the empty-album drawable, copied from the shared cache by
     * calculateSizes.
     */
    protected int realBackH;
    /**
     * Height divided by width of that drawable, used by onMeasure to derive height from an exact
     * width.
     */
    protected float realBackAR;
    /**
     * Mirrors the last setOriginalSound call; a sound click sends its negation and does not change
     * it here.
     */
    private boolean isSoundOriginal;
    private String contentType;
    /**
     * Stays -1 until setItemId is called, and onClick passes whatever value is current.
     */
    private int contentId = -1;

    public AlbumItemContentContainer(Context context) {
        super(context);
        init();
    }

    public AlbumItemContentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AlbumItemContentContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflation must come first, because every findViewById below searches the children it adds.
     */
    private void init(){
        inflate(getContext(), R.layout.album_item_content, this);

        mSnapshot = (AlbumSnapshotView)findViewById(R.id.album_item_snapshot);
        mDurationText = (TextView)findViewById(R.id.album_item_duration);

        mEditBtn = (TogetherButton)findViewById(R.id.album_item_edit_btn);
        mEditBtn.setOnClickListener(this);
        mSoundBtn = (TogetherToggleButton)findViewById(R.id.album_item_sound_btn);
        mSoundBtn.setOnClickListener(this);
        mPlayButton = findViewById(R.id.album_item_play);
        mPlayButton.setOnClickListener(this);

        calculateSizes();
    }

    public void setScreen(String remote, String local){
        if(mSnapshot != null) mSnapshot.setScreen(remote, local);
    }

    public void setDuration(int seconds){
        if(mDurationText != null){
            String time = TimeUtil.secondsToDuration(seconds);
            mDurationText.setText(time);
        }
    }

    public void setOriginalSound(boolean isOriginal){
        isSoundOriginal = isOriginal;
        if(mSoundBtn != null){
            mSoundBtn.setSelected(isOriginal);
        }
    }

    /**
     * A null type leaves the sound button's visibility unchanged; any type other than "record"
     * hides it.
     */
    public void setItemType(String type){
        contentType = type;
        if(contentType != null){
            if("record".equals(contentType)){
                mSoundBtn.setVisibility(VISIBLE);
            } else mSoundBtn.setVisibility(GONE);
        }
    }

    public void setItemId(int id){
        contentId = id;
    }

    @Override
    public void onClick(View v) {
        if(v != null){
            switch (v.getId()){
                case R.id.album_item_edit_btn:
                    // contentType may still be null if setItemType was never called.
                    AlbumCardPresenter.getInstance().goToEdit(contentId, contentType);
                    break;
                case R.id.album_item_sound_btn:
                    AlbumCardPresenter.getInstance().changeOriginalSound(contentId, !isSoundOriginal);
                    break;
                case R.id.album_item_play:
                    AlbumCardPresenter.getInstance().playFromVideoId(contentId);
                    break;
                // This case has no break, so execution continues into the next case with v
                // replaced by the sibling add-transition button.
                case R.id.album_item_container_transition: {
                    // the transition data is kept on the add-transition button
                    v = ((View) v.getParent()).findViewById(R.id.album_item_btn_add_transition);
                }
                case R.id.album_item_btn_add_transition: {
                    // The tag must hold a TransitionData, or be null, in which case null goes to
                    // the presenter; any other tag type makes this cast throw.
                    AddTransitionEffectFragment.TransitionData d =
                            (AddTransitionEffectFragment.TransitionData) v.getTag();
                    AlbumCardPresenter.getInstance().onAddTransition(d);
                    break;
                }
            }
        }
    }

    /**
     * All three cached values are zero only before the first instance of either container fills
     * them, so the decode runs once per process. inJustDecodeBounds reads only the size without
     * allocating pixels. Example: a 300x200 drawable stores an aspect ratio of 200/300 ≈ 0.667.
     */
    protected void calculateSizes(){
        if(StaticResources.PHOTO_PREVIEW_BACK_HEIGHT == 0 &&
                StaticResources.PHOTO_PREVIEW_BACK_WIDTH == 0 &&
                StaticResources.PHOTO_PREVIEW_BACK_IMAGE_AR == 0.0f) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.content_block_album_empty, options);
            StaticResources.PHOTO_PREVIEW_BACK_WIDTH = options.outWidth;
            StaticResources.PHOTO_PREVIEW_BACK_HEIGHT = options.outHeight;
            StaticResources.PHOTO_PREVIEW_BACK_IMAGE_AR = (float) StaticResources.PHOTO_PREVIEW_BACK_HEIGHT / StaticResources.PHOTO_PREVIEW_BACK_WIDTH;
        }
        realBackH = StaticResources.PHOTO_PREVIEW_BACK_HEIGHT;
        realBackAR = StaticResources.PHOTO_PREVIEW_BACK_IMAGE_AR;
    }

    /**
     * AT_MOST ignores the offered limit and uses the drawable's own size. EXACTLY takes the given
     * width and derives the height: 600 px at a ratio of 0.5 gives floor(300.0) = 300. Any other
     * mode measures 0x0. The snapshot's layout params are changed after super.onMeasure has
     * already measured the children with their previous params.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = 0, height = 0;
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);

        if (specWidthMode == MeasureSpec.AT_MOST) {
            width = StaticResources.PHOTO_PREVIEW_BACK_WIDTH;
            height = realBackH;

            mSnapshot.getLayoutParams().width = width + getPaddingsByWidth();
            mSnapshot.getLayoutParams().height = height + getPaddingsByHeight();
        } else if (specWidthMode == MeasureSpec.EXACTLY) {
            width = specWidthSize;
            height = (int) Math.floor(width * realBackAR);

            mSnapshot.getLayoutParams().width = width + getPaddingsByWidth();
            mSnapshot.getLayoutParams().height = height + getPaddingsByHeight();
        }

        setMeasuredDimension(width, height);
    }

    protected int getPaddingsByWidth(){
        return getPaddingLeft() + getPaddingRight();
    }

    protected int getPaddingsByHeight(){
        return getPaddingBottom() + getPaddingTop();
    }
}
