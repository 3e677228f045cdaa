/*
 * RelativeLayout base for row buttons. It inflates row_button with an icon and a label, applies
 * the label, icon, background position and label colour read from XML attributes, then calls the
 * buildControl hook so subclasses can add their own controls. Position constants select a
 * background drawable, and subclasses report edits through OnChangeListener with a ChangeTypes
 * value.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class BaseRowButton extends RelativeLayout {
    public static final int POSITION_TOP = 1;
    public static final int POSITION_MIDDLE = 2;
    public static final int POSITION_BOTTOM = 3;
    public static final int POSITION_SINGLE = 4;
    public static final int POSITION_RIPPLE = 5;

    public static final int TYPE_SWITCH = 1;
    public static final int TYPE_GO_TO = 2;
    public static final int TYPE_ADD_TAG = 3;

    /**
     * Kind of change passed to OnChangeListener; the value that goes with it is chosen by each
     * subclass and may be null.
     */
    public static enum ChangeTypes{
        ADD,
        REMOVE,
        SWITCH,
    }
    public static interface OnChangeListener{
        public void onChange(ChangeTypes type, Object value);
    }

    protected CharSequence labelText = "";
    protected int controlType = 0;
    protected int backPosition = POSITION_MIDDLE;

    protected int iconResource = 0;
    protected int textColor = 0;
    private static final int DEFAULT_VALUE = -1;

    /**
     * Package-private so subclasses in this package can notify it; null means changes are not
     * reported.
     */
    OnChangeListener mChangeListener;

    public BaseRowButton(Context context) {
        // Without attributes the defaults remain: empty label, icon 0, middle background and no
        // colour override.
        super(context);
        init();
    }

    public BaseRowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init();
    }

    public BaseRowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        init();
    }

    /**
     * The loop visits only attributes set in XML, so unset ones keep the field values declared
     * above.
     */
    protected void readAttributes(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.BaseRowButton);
        int count = arr.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = arr.getIndex(i);
            switch (attr) {
                case R.styleable.BaseRowButton_BaseRowButtonLabel:
                    labelText = arr.getText(attr);
                    break;
                case R.styleable.BaseRowButton_BaseRowButtonType:
                    controlType = arr.getInt(attr, 0);
                    break;
                case R.styleable.BaseRowButton_BackPosition:
                    backPosition = arr.getInt(attr, POSITION_SINGLE);
                    break;
                case R.styleable.BaseRowButton_BaseRowButtonIcon:
                    iconResource = arr.getResourceId(attr, R.drawable.icon_device_active);
                    break;
                case R.styleable.BaseRowButton_BaseRowButtonLabelColor:
                    textColor = arr.getResourceId(attr, DEFAULT_VALUE);
                    break;
                default:
                    break;
            }
        }
        arr.recycle();
    }

    /**
     * Called from every constructor, so buildControl runs inside the superclass constructor,
     * before any subclass field initializers.
     */
    protected void init() {
        makeInflate();
        buildControl();
    }

    protected void makeInflate() {
        inflate(getContext(), R.layout.row_button, this);
        // Goes through the overridable setLabel, so a subclass override runs while its own fields
        // are still unset.
        setLabel(labelText);
        setIcon(iconResource);
        setPosition(backPosition);
        setTextColor(textColor);
    }

    public final void setTextColor(int color) {
        // textColor holds a colour resource id; 0 when unset and -1 both skip this and keep the
        // layout's colour.
        if (color > 0) {
            TextView label = (TextView) findViewById(R.id.row_btn_label);
            label.setTextColor(getResources().getColor(color));
        }
    }

    protected void buildControl() {
    }

    public void setLabel(CharSequence label) {
        TextView text = (TextView) findViewById(R.id.row_btn_label);
        text.setText(label);
    }
    public void setIcon(int icon){
        ImageView iconViewer = (ImageView)findViewById(R.id.row_btn_icon);
        iconViewer.setImageResource(icon);
    }
    public void setPosition(int pos){
        int res = 0;
        switch (pos){
            case POSITION_TOP:
                res = R.drawable.content_row_bckgr_top;
                break;
            case POSITION_MIDDLE:
                res = R.drawable.content_row_bckgr_middle;
                break;
            case POSITION_BOTTOM:
                res = R.drawable.content_row_bckgr_bottom;
                break;
            case POSITION_SINGLE:
                res = R.drawable.content_block_background_9patch;
                break;
            case POSITION_RIPPLE:
                // Ripple drawables need Lollipop; on older versions the background is left
                // unchanged.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    res = R.drawable.ripple_animation_menu;
                else return;
                break;
            // Any unknown position value gets the middle background.
            default:
                res = R.drawable.content_row_bckgr_middle;
                break;
        }
        setBackgroundResource(res);
    }
    public void setOnChangeListener(OnChangeListener listener){
        this.mChangeListener = listener;
    }
    /**
     * Example: at density 2.0, 10 dp becomes 20 px; dpFromPx turns 20 px back into 10 dp.
     */
    protected float pxFromDp(float dp) {
        return dp * getContext().getResources().getDisplayMetrics().density;
    }

    protected float dpFromPx(float px) {
        return px / getContext().getResources().getDisplayMetrics().density;
    }
}
