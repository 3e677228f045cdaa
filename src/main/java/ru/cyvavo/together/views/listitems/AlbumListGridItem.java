/*
 * Builds one album grid cell: it inflates a layout holding an album content container between a
 * top and a bottom transition view, and makes the container the add-button click listener of both
 * transition views. Callers then set up each transition view through the setters, which pass
 * visibility, text, icon, position and transition state to the matching view. The visibility,
 * text, icon and position setters skip the call when their view is null, while
 * setTopTransitionData and setBottomTransitionData call it directly. After each measure pass a
 * nonzero height is reported to the shared AlbumCardPresenter instance.
 */
package ru.cyvavo.together.views.listitems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ru.cyvavo.together.R;
import ru.cyvavo.together.model.database.tables.AlbumTransition;
import ru.cyvavo.together.presenters.AlbumCardPresenter;
import ru.cyvavo.together.views.album.TransitionListItemView;
import ru.cyvavo.together.views.contentcontainer.AlbumItemContentContainer;

public class AlbumListGridItem extends RelativeLayout {
    private AlbumItemContentContainer content;
    private TransitionListItemView mTransitionviewTop,mTransitionviewBottom;

    public AlbumListGridItem(Context context) {
        super(context);
        init();
    }

    public AlbumListGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AlbumListGridItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor runs this after super, so the three child references are set once
     * construction finishes. The casts require the inflated layout's views to have the matching
     * types.
     */
    private void init() {
        inflate(getContext(), R.layout.album_list_grid_inner_item, this);
        content = (AlbumItemContentContainer) findViewById(R.id.album_item_content);
        mTransitionviewTop = (TransitionListItemView) findViewById(R.id.album_item_transition_top);
        // content must be looked up before either transition view is wired, because it is passed
        // in as the add-button click listener.
        mTransitionviewTop.setAddButtonClickListener(content);
        mTransitionviewBottom = (TransitionListItemView) findViewById(R.id.album_item_transition_bottom);
        mTransitionviewBottom.setAddButtonClickListener(content);
    }

    public final AlbumItemContentContainer getContent() {
        return content;
    }

    /**
     * The int goes straight to View.setVisibility, so it must be one of the View visibility
     * constants.
     */
    public final void setTransitionBottomButtonVisibility(int visibility) {
        if (mTransitionviewBottom != null) {
            mTransitionviewBottom.setVisibility(visibility);
        }
    }

    public final void setTransitionTopButtonVisibility(int visibility) {
        if (mTransitionviewTop != null) {
            mTransitionviewTop.setVisibility(visibility);
        }
    }

    public final void setTransitionTopText(int text) {
        if (mTransitionviewTop != null) {
            mTransitionviewTop.setText(text);
        }
    }

    public final void setTransitionBottomText(int text) {
        if (mTransitionviewBottom != null) {
            mTransitionviewBottom.setText(text);
        }
    }

    public final void setTransitionTopIcon(int text) {
        if (mTransitionviewTop != null) {
            mTransitionviewTop.setIcon(text);
        }
    }

    public final void setTransitionBottomIcon(int text) {
        if (mTransitionviewBottom != null) {
            mTransitionviewBottom.setIcon(text);
        }
    }

    /**
     * recordId, position, totalcount and transition are passed on unchanged; no range check is
     * made here.
     */
    public final void setTransitionTopButtonPosition(int recordId, int position, int totalcount, AlbumTransition transition) {
        if (mTransitionviewTop != null) {
            mTransitionviewTop.setTransitionPosition(recordId, position, totalcount, transition);
        }
    }

    public final void setTransitionBottomButtonPosition(int recordId, int position, int totalcount, AlbumTransition transition) {
        if (mTransitionviewBottom != null) {
            mTransitionviewBottom.setTransitionPosition(recordId, position, totalcount, transition);
        }
    }

    /**
     * No null check is needed after construction: if the top view were missing, init would already
     * have thrown at setAddButtonClickListener.
     */
    public final void setTopTransitionData(boolean hasData){
        mTransitionviewTop.setHasTransition(hasData);
    }

    public final void setBottomTransitionData(boolean hasData){
        mTransitionviewBottom.setHasTransition(hasData);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A zero height is skipped so the presenter keeps its last nonzero size. Any nonzero
        // height, for example 240 px, is sent again on every measure pass.
        if (getMeasuredHeight() != 0) {
            AlbumCardPresenter.getInstance().setAlbumItemSize(getMeasuredHeight());
        }
    }
}
