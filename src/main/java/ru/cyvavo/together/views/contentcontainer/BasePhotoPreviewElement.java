/*
 * Base RelativeLayout for album preview elements that implements IAlbumContentBase with mostly
 * empty defaults. The constructors call readAttributes (only the attrs constructor does), then
 * makeInflate, initView and calculateSizes. Subclasses override these hooks, but their hooks run
 * before the subclass's own field initializers. onMeasure reads screenView's layout params, so
 * initView is expected to assign screenView. Sizes come from the same shared empty-album drawable
 * cache that AlbumItemContentContainer uses.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import ru.cyvavo.together.R;
import ru.cyvavo.together.utils.cache.StaticResources;
import ru.cyvavo.together.views.snapshot.AlbumSnapshotView;

public class BasePhotoPreviewElement extends RelativeLayout implements IAlbumContentBase{
    protected int realBackH;
    protected float realBackAR;
    /**
     * Boxed Boolean, so a null passed to setEditable throws on unboxing in the if check.
     */
    protected Boolean editable = false;
    /**
     * -1 until setContentId is called.
     */
    protected int cachedId = -1;
    protected OnEditActionsClickListener mPreviewListener;
    protected AlbumSnapshotView screenView;

    public BasePhotoPreviewElement(Context context) {
        super(context);
        init();
    }

    public BasePhotoPreviewElement(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init();
    }

    private void init() {
        makeInflate();
        initView();
        calculateSizes();
    }

    /**
     * Unlike AlbumItemContentContainer, this decodes the full bitmap and then recycles it right
     * after reading its size. Whichever class runs first fills the shared cache.
     */
    protected void calculateSizes(){
        if(StaticResources.PHOTO_PREVIEW_BACK_HEIGHT == 0 &&
                StaticResources.PHOTO_PREVIEW_BACK_WIDTH == 0 &&
                StaticResources.PHOTO_PREVIEW_BACK_IMAGE_AR == 0.0f) {
            Bitmap backBmp = BitmapFactory.decodeResource(getResources(), R.drawable.content_block_album_empty);
            StaticResources.PHOTO_PREVIEW_BACK_WIDTH = backBmp.getWidth();
            StaticResources.PHOTO_PREVIEW_BACK_HEIGHT = backBmp.getHeight();
            StaticResources.PHOTO_PREVIEW_BACK_IMAGE_AR = (float) StaticResources.PHOTO_PREVIEW_BACK_HEIGHT / StaticResources.PHOTO_PREVIEW_BACK_WIDTH;
            backBmp.recycle();
        }
        realBackH = StaticResources.PHOTO_PREVIEW_BACK_HEIGHT;
        realBackAR = StaticResources.PHOTO_PREVIEW_BACK_IMAGE_AR;
    }

    protected void readAttributes(Context context, AttributeSet attrs) {}

    protected void makeInflate(){};

    protected void initView(){};

    @Override
    public void setDuration(int seconds) {}

    /**
     * Recomputes from the shared cache, so it depends on calculateSizes having filled it in the
     * constructor. Example: a 300x200 drawable gives realBackH 400 and ratio 400/300 ≈ 1.333 when
     * editable, or 200 and ≈ 0.667 when not.
     */
    @Override
    public void setEditable(Boolean flag) {
        editable = flag;
        if (editable) {
            realBackH = StaticResources.PHOTO_PREVIEW_BACK_HEIGHT * 2;
        } else {
            realBackH = StaticResources.PHOTO_PREVIEW_BACK_HEIGHT;
        }
        realBackAR = (float) realBackH / StaticResources.PHOTO_PREVIEW_BACK_WIDTH;
    }

    @Override
    public void setContentId(int id) {
        cachedId = id;
    }

    @Override
    public int getContentId() {
        return cachedId;
    }

    @Override
    public void setOnPreviewClickListener(OnEditActionsClickListener l) {}

    /**
     * Same sizing rules as AlbumItemContentContainer, but uses realBackH and realBackAR as
     * setEditable last adjusted them. In editable mode, an exact width of 300 gives a height of
     * 400.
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

            screenView.getLayoutParams().width = width + getPaddingsByWidth();
            screenView.getLayoutParams().height = height + getPaddingsByHeight();
        } else if (specWidthMode == MeasureSpec.EXACTLY) {
            width = specWidthSize;
            height = (int) Math.floor(width * realBackAR);

            screenView.getLayoutParams().width = width + getPaddingsByWidth();
            screenView.getLayoutParams().height = height + getPaddingsByHeight();
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Returns null until a subclass assigns screenView.
     */
    public View getSnapshotView(){
        return screenView;
    }

    protected int getPaddingsByWidth(){
        return getPaddingLeft() + getPaddingRight();
    }

    protected int getPaddingsByHeight(){
        return getPaddingBottom() + getPaddingTop();
    }
}
