/*
 * RelativeLayout that holds several alternative preview children and shows one at a time, chosen
 * by viewType. The video, record-info and photo previews come from the inflated layout. The text,
 * effect and overlay previews are created on first use and then kept attached and only hidden. The
 * IContentContainer operations are sent by viewType to the visible element(s), so while viewType
 * is null they do nothing and getContentId returns 0. viewType comes from the XML attribute or
 * from setViewType. Subclasses can replace the layout through makeCustomInflate and add controls
 * through createExtensionView.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import ru.cyvavo.together.R;
import ru.cyvavo.together.enums.ContentContainerViewTypes;
import ru.cyvavo.together.views.contentcontainer.extended.IExtentionControl;

/**
 * Basic container for album content elements
 * Purposes:
 *      - Container with ability to replace content block (by using attrs)
 *      - As basic RelativeLayout expands by respective view class
 *
 * Used attrs:
 *      - type - brief definition of underlying content
 *      - view - kind of content block to show
 */
public class ContentContainer extends RelativeLayout
        implements IContentContainer, IExtentionControl {

    protected String contentType;
    /**
     * Stays null when the view is built with the context-only constructor, until setViewType is
     * called.
     */
    private ContentContainerViewTypes viewType;

    protected IVideoPreviewElement videoPreview;
    protected IRecordInfoElement recordInfo;
    protected IPhotoPreviewElement photoPreview;
    protected IPhotoWithTextPreviewElement textPreview;
    private View extendedControl;

    protected IPhotoWithEffectPreviewElement effectPreview;
    protected IPhotoWithImageOverlayPreviewElement overlayPreview;

    public ContentContainer(Context context) {
        super(context);
        init();
    }

    public ContentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init();
    }

    public ContentContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        init();
    }

    /**
     * Runs before init, so a viewType from XML is already set when init calls manageViewType.
     */
    private void readAttributes(Context context, AttributeSet attrs){
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ContentContainer);
        int n = arr.getIndexCount();
        for(int i = 0; i < n; i++){
            int attr = arr.getIndex(i);
            switch (attr){
                // The type value maps 1 to "record" and 2 to "photo"; any other value, including
                // the default 0, becomes "text".
                case 0:
                    int type = arr.getInt(attr, 0);
                    contentType = type == 1 ? "record" : type == 2 ? "photo" : "text";
                    break;
                case 1:
                    // Values 1 to 4 map to the first four enum constants; any other value, 0
                    // included, falls through to PREVIEW_WITH_IMAGE_OVERLAY.
                    int viewTypeVal = arr.getInt(attr, 0);
                    viewType = viewTypeVal == 1 ? ContentContainerViewTypes.RECORD_WITH_INFO :
                                viewTypeVal == 2 ? ContentContainerViewTypes.EDITABLE_PHOTO :
                                viewTypeVal == 3 ? ContentContainerViewTypes.PREVIEW_WITH_EDITABLE_TEXT :
                                viewTypeVal == 4 ? ContentContainerViewTypes.PREVIEW_WITH_EFFECT :
                                                    ContentContainerViewTypes.PREVIEW_WITH_IMAGE_OVERLAY;
                    break;
            }
        }
        // The TypedArray must be recycled once reading is finished.
        arr.recycle();
    }

    /**
     * Inflation must come before the lookups. The three casts require the layout's views to
     * implement these interfaces.
     */
    private void init(){
        makeCustomInflate();

        setBackgroundResource(R.drawable.content_block_background_9patch);
        setGravity(Gravity.CENTER_VERTICAL);

        videoPreview = (IVideoPreviewElement)findViewById(R.id.record_video_preview);
        recordInfo = (IRecordInfoElement)findViewById(R.id.record_info_block);
        photoPreview = (IPhotoPreviewElement)findViewById(R.id.photo_preview_block);

        // Visibility is set before subclasses add their extension view.
        manageViewType();
        createExtensionView();
    }

    protected void makeCustomInflate(){
        inflate(getContext(), R.layout.content_container, this);
    }

    @Override
    public void setType(String type) {
        contentType = type;
    }

    @Override
    public void setViewType(ContentContainerViewTypes type) {
        viewType = type;

        manageViewType();
    }

    /**
     * The lazily created previews are hidden first, so switching modes never leaves two of them
     * showing. The three inflated previews are cast without a null check, so the layout must
     * contain all three for any non-null viewType.
     */
    protected void manageViewType(){
        if(viewType != null){
            if(textPreview != null) ((View)textPreview).setVisibility(GONE);
            if(effectPreview != null) ((View)effectPreview).setVisibility(GONE);
            if(overlayPreview != null) ((View)overlayPreview).setVisibility(GONE);
            switch (viewType){
                case RECORD_WITH_INFO:
                    ((View)videoPreview).setVisibility(VISIBLE);
                    ((View)recordInfo).setVisibility(VISIBLE);
                    ((View)photoPreview).setVisibility(GONE);
                    break;
                case EDITABLE_PHOTO:
                    ((View)videoPreview).setVisibility(GONE);
                    ((View)recordInfo).setVisibility(GONE);
                    ((View)photoPreview).setVisibility(VISIBLE);
                    break;
                case PREVIEW_WITH_EDITABLE_TEXT:
                    ((View)videoPreview).setVisibility(GONE);
                    ((View)recordInfo).setVisibility(GONE);
                    ((View)photoPreview).setVisibility(GONE);
                    inflatePreviewWithText();

                    if(textPreview != null) ((View)textPreview).setVisibility(VISIBLE);
                    break;
                case PREVIEW_WITH_EFFECT:
                    ((View)videoPreview).setVisibility(GONE);
                    ((View)recordInfo).setVisibility(GONE);
                    ((View)photoPreview).setVisibility(GONE);
                    inflatePreviewWithEffect();

                    if(effectPreview != null) ((View)effectPreview).setVisibility(VISIBLE);
                    break;
                case PREVIEW_WITH_IMAGE_OVERLAY:
                    ((View)videoPreview).setVisibility(GONE);
                    ((View)recordInfo).setVisibility(GONE);
                    ((View)photoPreview).setVisibility(GONE);
                    inflatePreviewWithImageOverlay();

                    if(overlayPreview != null) ((View)overlayPreview).setVisibility(VISIBLE);
                    break;
            }
        }
    }

    /**
     * Created only the first time overlay mode is chosen; later switches reuse the same attached
     * view.
     */
    private void inflatePreviewWithImageOverlay(){
        if(overlayPreview == null){
            overlayPreview = new PhotoWithImageOverlayPreviewElement(getContext());
            RelativeLayout.LayoutParams lp = getBaseInflateLayoutParams();
            addView((PhotoWithImageOverlayPreviewElement)overlayPreview, lp);
        }
    }

    private void inflatePreviewWithEffect(){
        if(effectPreview == null){
            effectPreview = new PhotoWithEffectPreviewElement(getContext());
            RelativeLayout.LayoutParams lp = getBaseInflateLayoutParams();
            addView((PhotoWithEffectPreviewElement)effectPreview, lp);
        }
    }

    private void inflatePreviewWithText(){
        if(textPreview == null){
            textPreview = new PhotoWithTextPreviewElement(getContext());
            RelativeLayout.LayoutParams lp = getBaseInflateLayoutParams();
            addView((PhotoWithTextPreviewElement)textPreview, lp);
        }
    }

    /**
     * A 4 dp margin converted to pixels: at density 2.0 this is round(8.0) = 8 px. The rules place
     * the element to the right of container_checker and to the left of container_extension.
     */
    private RelativeLayout.LayoutParams getBaseInflateLayoutParams(){
        final int margin = Math.round(4.0f * getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.container_checker);
        lp.addRule(RelativeLayout.LEFT_OF, R.id.container_extension);

        lp.setMargins(margin, margin, margin, margin);

        return lp;
    }

    /**
     * Empty hook that subclasses override; init calls it after the view type is applied.
     */
    protected void createExtensionView(){}

    @Override
    public ContentContainerViewTypes getViewType() {
        return viewType;
    }

    @Override
    public String getType() {
        return contentType;
    }

    @Override
    public View getExtendedControl() {
        return extendedControl;
    }

    @Override
    public IVideoPreviewElement getVideoPreview() {
        return videoPreview;
    }

    @Override
    public IRecordInfoElement getRecordInfo() {
        return recordInfo;
    }

    @Override
    public IPhotoPreviewElement getPhotoPreview() {
        return photoPreview;
    }

    @Override
    public IPhotoWithTextPreviewElement getTextPreview() {
        return textPreview;
    }

    @Override
    public IPhotoWithEffectPreviewElement getEffectPreview(){
        return effectPreview;
    }

    @Override
    public IPhotoWithImageOverlayPreviewElement getImageOverlayPreview(){
        return overlayPreview;
    }

    /**
     * In the three lazy modes, break sits inside the null check. A missing element therefore falls
     * through to the next case: text mode with no text preview tries the effect preview, then the
     * overlay preview, and returns 0 if both are null.
     */
    @Override
    public int getContentId(){
        int res = 0;
        if(viewType != null){
            switch (viewType){
                case RECORD_WITH_INFO:
                    res = recordInfo.getContentId();
                    break;
                case EDITABLE_PHOTO:
                    res = photoPreview.getContentId();
                    break;
                case PREVIEW_WITH_EDITABLE_TEXT:
                    if(textPreview != null){
                        res = textPreview.getContentId();
                        break;
                    }
                case PREVIEW_WITH_EFFECT:
                    if(effectPreview != null){
                        res = effectPreview.getContentId();
                        break;
                    }
                case PREVIEW_WITH_IMAGE_OVERLAY:
                    if(overlayPreview != null){
                        res = overlayPreview.getContentId();
                        break;
                    }
            }
        }
        return res;
    }

    /**
     * Record mode writes the id to both the info block and the video preview. A missing lazy
     * element just ignores the id, with no fall-through, unlike getContentId.
     */
    @Override
    public void setContentId(int id){
        if(viewType != null){
            switch (viewType){
                case RECORD_WITH_INFO:
                    recordInfo.setContentId(id);
                    videoPreview.setContentId(id);
                    break;
                case EDITABLE_PHOTO:
                    photoPreview.setContentId(id);
                    break;
                case PREVIEW_WITH_EDITABLE_TEXT:
                    if(textPreview != null){
                        textPreview.setContentId(id);
                    }
                    break;
                case PREVIEW_WITH_EFFECT:
                    if(effectPreview != null) effectPreview.setContentId(id);
                    break;

                case PREVIEW_WITH_IMAGE_OVERLAY:
                    if(overlayPreview != null) overlayPreview.setContentId(id);
                    break;
            }
        }
    }

    /**
     * Record mode sends the duration only to the video preview, not to the info block.
     */
    @Override
    public void setDuration(int seconds) {
        if(viewType != null){
            switch (viewType){
                case RECORD_WITH_INFO:
                    videoPreview.setDuration(seconds);
                    break;
                case EDITABLE_PHOTO:
                    photoPreview.setDuration(seconds);
                    break;
                case PREVIEW_WITH_EDITABLE_TEXT:
                    if(textPreview != null) textPreview.setDuration(seconds);
                    break;
                case PREVIEW_WITH_EFFECT:
                    if(effectPreview != null) effectPreview.setDuration(seconds);
                    break;
                case PREVIEW_WITH_IMAGE_OVERLAY:
                    if(overlayPreview != null) overlayPreview.setDuration(seconds);
                    break;
            }
        }
    }

    @Override
    public void setEditable(Boolean flag){
        if(viewType != null){
            switch (viewType){
                case RECORD_WITH_INFO:
                    videoPreview.setEditable(flag);
                    recordInfo.setEditable(flag);
                    break;
                case EDITABLE_PHOTO:
                    photoPreview.setEditable(flag);
                    break;
                case PREVIEW_WITH_EDITABLE_TEXT:
                    if(textPreview != null) textPreview.setEditable(flag);
                    break;
                case PREVIEW_WITH_EFFECT:
                    if(effectPreview != null) effectPreview.setEditable(flag);
                    break;
                case PREVIEW_WITH_IMAGE_OVERLAY:
                    if(overlayPreview != null) overlayPreview.setEditable(flag);
                    break;
            }
        }
    }

    /**
     * Only record and editable-photo modes forward the listener; every other mode drops it.
     */
    @Override
    public void setOnPreviewClickListener(OnEditActionsClickListener l) {
        if(viewType != null){
            switch (viewType){
                case RECORD_WITH_INFO:
                    videoPreview.setOnPreviewClickListener(l);
                    break;
                case EDITABLE_PHOTO:
                    photoPreview.setOnPreviewClickListener(l);
                    break;
            }
        }
    }

    /**
     * In text mode the visibility is also copied onto the text preview itself. In other modes only
     * the container's own visibility changes.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(viewType != null){
            switch (viewType){
                case PREVIEW_WITH_EDITABLE_TEXT:
                    if(textPreview != null) ((PhotoWithTextPreviewElement)textPreview).setVisibility(visibility);
                    break;
            }
        }
    }
}
