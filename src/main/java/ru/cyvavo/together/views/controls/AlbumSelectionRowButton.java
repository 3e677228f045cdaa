/*
 * Row button that shows a one-line, right-aligned info TextView with a trailing arrow icon to the
 * right of the row label. setInfoText estimates the free width and blanks the label when the new
 * text would not fit beside it; the label's full text is kept in its tag so a later call can
 * restore it.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class AlbumSelectionRowButton extends BaseRowButton {

    protected TextView info;

    public AlbumSelectionRowButton(Context context) {
        super(context);
    }

    public AlbumSelectionRowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumSelectionRowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void buildControl() {
        // 92 is in pixels, not dp.
        setMinimumHeight(92);
        View controlChild = makeInfoArea();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_VERTICAL, -1);
        params.addRule(ALIGN_PARENT_RIGHT, -1);
        params.addRule(RIGHT_OF, R.id.row_btn_label);
        addView(controlChild, params);
    }

    private View makeInfoArea() {
        // Created once; later calls return the same view.
        if (info == null) {
            info = new TextView(getContext());
            info.setMaxLines(1);
            info.setFocusable(false);
            info.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
            info.setFocusableInTouchMode(false);
            info.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));
            info.setTextColor(getResources().getColor(R.color.dialog_orange));
            info.setEllipsize(TextUtils.TruncateAt.END);
            info.setPadding(10, 0, 10, 0);
            info.setCompoundDrawablePadding(10);
            info.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_next_item, 0);
        }
        return info;
    }

    /**
     * set album title
     *
     * @param text
     */
    public void setInfoText(CharSequence text) {
        if (info != null) {
            // Label - static text, remembered in its tag once it has been cleared
            float currentAppTitleWidth = 0;
            TextView label = (TextView)findViewById(R.id.row_btn_label);
            String oldLabelText = label.getText().toString();
            // An empty label means it was blanked earlier, so its width is taken from the text
            // saved in the tag.
            if(oldLabelText==null || oldLabelText.isEmpty()){
                currentAppTitleWidth = getTextWidth((String)label.getTag());
            }else{
                // Saves the visible label text before it may be blanked below.
                label.setTag(oldLabelText);
                currentAppTitleWidth = getTextWidth(label.getText());
            }
            float newAppTitleWidth = getTextWidth(text);

            // Get display width
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Get icon width
            float nextIconWidth = getResources().getDrawable(R.drawable.ic_action_next_item).getIntrinsicWidth();
            // Get add icon width
            ImageView addIconView = (ImageView)findViewById(R.id.row_btn_icon);
            // getWidth returns 0 before the first layout pass, so early calls subtract nothing for
            // this icon.
            float addIconWidth = addIconView.getWidth();
            float appPaddingAndMargin = 20;

            // Example: screen 1080, arrow 48, label 200, add icon 96 and 20 padding leave 716 px;
            // a new text measuring 800 px blanks the label, one measuring 600 px restores it from
            // the tag.
            if(screenWidth - nextIconWidth - currentAppTitleWidth - addIconWidth - appPaddingAndMargin < newAppTitleWidth){
                // set short title
                label.setText("");
            }else{
                // set full title
                String oldLabel = (String)label.getTag();
                label.setText(oldLabel);
            }
           info.setText(text);
        }
    }

    /**
     * Measures with info's Paint, so label widths are taken at the info text size; null or empty
     * text counts as 0.
     */
    private final float getTextWidth(CharSequence text){
        Paint title = info.getPaint();
        float textWidth = 0;
        if(text!=null&&!text.toString().isEmpty()){
            textWidth = title.measureText(text.toString());
        }
        return textWidth;
    }

}
