/*
 * Row button that collects string tags. The base layout's label is hidden and replaced by a new
 * label placed first in a FlowLayout; an add ImageButton at the top right reports ChangeTypes.ADD
 * with a null value, and each addTag value becomes a TagElement in the flow. When a TagElement
 * asks to be removed, it leaves the flow and ChangeTypes.REMOVE is reported with its label.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ru.cyvavo.together.R;
import ru.cyvavo.together.layout.FlowLayout;
import ru.cyvavo.together.views.TagElement;

public class AddValueRowButton extends BaseRowButton implements TagElement.RemovableTag {
    protected TextView label;
    protected View controlChild;
    protected FlowLayout flow;

    public AddValueRowButton(Context context) {
        super(context);
    }

    public AddValueRowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddValueRowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void buildControl() {
        ImageView iconViewer = (ImageView)findViewById(R.id.row_btn_icon);
        LayoutParams params = (LayoutParams)iconViewer.getLayoutParams();
        // A verb of 0 clears CENTER_VERTICAL, so the icon no longer sits centred in the row.
        params.addRule(CENTER_VERTICAL, 0);
        iconViewer.setLayoutParams(params);

        controlChild = makeAddButton();
        TextView originalLabel = (TextView)findViewById(R.id.row_btn_label);
        originalLabel.setVisibility(GONE);
        label = new TextView(getContext());
        // Copies the hidden label's colours and layout params so the replacement looks the same
        // inside the flow.
        label.setTextColor(originalLabel.getTextColors());
        label.setLayoutParams(originalLabel.getLayoutParams());
        label.setText(labelText);
        label.setPadding(0, 10, 10, 0);

        LayoutParams addParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addParams.addRule(ALIGN_PARENT_TOP, -1);
        addParams.addRule(ALIGN_PARENT_RIGHT, -1);

        flow = new FlowLayout(getContext());
        flow.setPadding(getResources().getDimensionPixelSize(R.dimen.multi_add_btn_padding), 0,
                getResources().getDimensionPixelSize(R.dimen.multi_add_btn_padding), 0);
        // Added first, so the label precedes every tag added later.
        flow.addView(label);
        LayoutParams flowLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flowLayoutParams.addRule(BELOW,R.id.row_btn_icon);
        flowLayoutParams.addRule(ALIGN_PARENT_TOP,-1);
        flowLayoutParams.addRule(ALIGN_PARENT_RIGHT,-1);
        flowLayoutParams.addRule(ALIGN_PARENT_LEFT,-1);
        controlChild.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // mChangeListener is the base class field; clicks are ignored while it is null.
                if(mChangeListener!=null)
                    mChangeListener.onChange(ChangeTypes.ADD, null);
            }
        });
        addView(flow, flowLayoutParams);
        // Added after flow, so the add button is drawn over the flow where they overlap.
        addView(controlChild, addParams);
    }

    protected View makeAddButton() {
        StateListDrawable slDraw = new StateListDrawable();
        int[] state = new int[1];
        state[0] = android.R.attr.state_pressed;
        // The pressed entry must come before the empty state set, because StateListDrawable uses
        // the first match and an empty set matches every state.
        slDraw.addState(state,getResources().getDrawable(R.drawable.icon_add_value_h));
        slDraw.addState(new int[0],getResources().getDrawable(R.drawable.icon_add_value));
        ImageButton addButton = new ImageButton(getContext());
        addButton.setImageDrawable(slDraw);
        addButton.setPadding(10,10,10,10);
        // Resource 0 removes the default button background, leaving only the icon.
        addButton.setBackgroundResource(0);
        return addButton;
    }
    public void addTag(String value){
        TagElement te = new TagElement(getContext(),this,value);
        flow.addView(te);
    }
    @Override
    public void onRemove(TagElement tag) {
        if(tag!=null){
            flow.removeView(tag);
            if(mChangeListener!=null){
                mChangeListener.onChange(ChangeTypes.REMOVE, tag.getLabel());
            }
        }
    }
    /**
     * Also runs from the base constructor before this.label exists, hence the null check; the text
     * kept in labelText is applied when buildControl creates the label. The hidden base label is
     * not updated.
     */
    @Override
    public void setLabel(CharSequence label) {
        labelText = label;
        if (this.label != null)
            this.label.setText(labelText);
    }
}
