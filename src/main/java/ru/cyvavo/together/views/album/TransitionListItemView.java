/*
 * Shows one slot between album items as a row. The row either offers an add button or shows the
 * chosen transition's title and icon. setHasTransition switches between the two containers.
 * setTransitionPosition stores the slot's parent record, index, total count and transition in a
 * data object set as the add button's tag, where a click listener can read it from the clicked
 * view.
 */
package ru.cyvavo.together.views.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.cyvavo.together.R;
import ru.cyvavo.together.model.database.tables.AlbumTransition;
import ru.cyvavo.together.views.fragments.AddTransitionEffectFragment;

public class TransitionListItemView extends RelativeLayout {

    private View mBtnAddTransition;
    private TextView mTitle;
    private View mContainerTransition;
    private View mContainerNoTransition;
    /**
     * One data object per row. It is reused and overwritten on each setTransitionPosition call, so
     * a row recycled in a list carries only its latest slot.
     */
    private AddTransitionEffectFragment.TransitionData transitionData;

    public TransitionListItemView(Context context) {
        super(context);
        init();
    }

    public TransitionListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TransitionListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * This four-argument superclass constructor exists only from API 21.
     */
    public TransitionListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private final void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.row_transition_item, this, true);

        mBtnAddTransition = findViewById(R.id.album_item_btn_add_transition);
        mContainerNoTransition = findViewById(R.id.album_item_container_no_transition);
        mContainerTransition = findViewById(R.id.album_item_container_transition);
        mTitle = (TextView) findViewById(R.id.album_item_transition_title);
    }

    public final void setText(int resId) {
        if (mTitle != null) {
            mTitle.setText(resId);
        }
    }

    public final void setIcon(int drawableId) {
        if (mTitle != null) {
            // Puts the drawable to the right of the title text. An id of 0 removes it.
            mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        }
    }

    /**
     * Attaches the same listener to the add button and the transition container, so tapping either
     * form of the row reaches one handler. Only the add button carries the slot tag.
     */
    public final void setAddButtonClickListener(OnClickListener listener) {
        if (mBtnAddTransition != null) {
            mBtnAddTransition.setOnClickListener(listener);
        }
        if(mContainerTransition != null) {
            mContainerTransition.setOnClickListener(listener);
        }
    }

    public final void setTransitionPosition(int parentId, int position, int totalcount, AlbumTransition transition) {
        if (transitionData == null) {
            transitionData = new AddTransitionEffectFragment.TransitionData();
        }
        // index and totalcount describe the slot's place among the album's items. recordID takes
        // the parent id passed in.
        transitionData.index = position;
        transitionData.totalcount = totalcount;
        transitionData.transition = transition;
        transitionData.recordID = parentId;
        // Requires the inflated layout to contain the add button, because the tag is set without a
        // null check.
        mBtnAddTransition.setTag(transitionData);
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden container's space, so the row height stays the
     * same in both states.
     */
    public final void setHasTransition(boolean has) {
        if (has) {
            mContainerNoTransition.setVisibility(View.INVISIBLE);
            mContainerTransition.setVisibility(View.VISIBLE);
        } else {
            mContainerNoTransition.setVisibility(View.VISIBLE);
            mContainerTransition.setVisibility(View.INVISIBLE);
        }
    }
}
