/*
 * Row button holding two TogetherButtons placed by RelativeLayout rules: a snapshot change button
 * pinned top-left and a modify button pinned top-right. Both clicks go to one
 * OnEditActionsClickListener, the first as onActionClick and the second as onTrim, and are ignored
 * while no listener is set. setTrimable and setTrimLabel adjust the modify button after
 * construction.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.contentcontainer.OnEditActionsClickListener;

public class ActionsRowButton extends BaseRowButton {

    /**
     * These buttons and the listener are assigned in buildControl during the base constructor, so
     * they must not get field initializers, which would run afterwards and overwrite them.
     */
    private TogetherButton snapshotChange;
    private TogetherButton modifyButton;

    private boolean isTrimable = false;

    private OnEditActionsClickListener listener;

    public ActionsRowButton(Context context) {
        super(context);
    }

    public ActionsRowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionsRowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void buildControl() {
        snapshotChange = createButton(R.drawable.icon_preview_selector,
                R.string.btn_label_change_snapshot);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // -1 equals RelativeLayout.TRUE, which switches the rule on.
        params.addRule(ALIGN_PARENT_TOP, -1);
        params.addRule(ALIGN_PARENT_LEFT, -1);
        addView(snapshotChange, params);

        snapshotChange.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onActionClick();
            }
        });

        modifyButton = createButton(R.drawable.icon_trim_selector,
                R.string.btn_label_modify_video);

        LayoutParams modifyParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        modifyParams.addRule(ALIGN_PARENT_TOP, -1);
        modifyParams.addRule(ALIGN_PARENT_RIGHT, -1);
        addView(modifyButton, modifyParams);
        modifyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onTrim();
            }
        });
    }

    /**
     * Gives each button the same style: small text size, shared text colour selector and a
     * two-drawable background selector; only the icon and label differ.
     */
    private TogetherButton createButton(int leftDrawable, int textResourceId) {
        TogetherButton btn = new TogetherButton(getContext());
        btn.setText(textResourceId);
        btn.setIcon(leftDrawable);
        btn.setTextColorSelector(R.color.text_color_selector);
        btn.setTextSizeDimention(getResources().getDimension(R.dimen.text_small));
        btn.setBackgroundSelectors(R.drawable.button_bg, R.drawable.button_bg_fill);
        return btn;
    }

    /**
     * show or hide trim button
     *
     * @param trimable
     */
    public void setTrimable(boolean trimable) {
        isTrimable = trimable;
        // true shows the button; GONE for false also frees its space in the row.
        if (modifyButton != null)
            modifyButton.setVisibility(isTrimable ? VISIBLE : GONE);
    }

    /**
     * change edit video button label
     *
     * @param trimLabelResourceId
     */
    public void setTrimLabel(int trimLabelResourceId) {
        if (modifyButton != null)
            modifyButton.setText(trimLabelResourceId);
    }

    /**
     * Replaces any previous listener; passing null makes both buttons do nothing.
     */
    public void setOnEditActionsListener(OnEditActionsClickListener l) {
        listener = l;
    }
}
