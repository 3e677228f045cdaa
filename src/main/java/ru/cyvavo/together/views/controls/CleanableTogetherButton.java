/*
 * Extends TogetherButton with a clean icon added to the inflated layout beside the text. A click
 * on the whole button reports onChangeClick, and a click on the icon reports onCleanBtnClick, both
 * to the one listener given through setEditButtonListener. Edit mode controls the icon's
 * visibility and the text's layout params. In edit mode, measuring gives the text a width narrowed
 * by pxFromDp(65). initEditButton reads cleanResourceId only once, when it builds the icon, so the
 * icon shows whatever readAttributes had set by then and is never reapplied.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.list.ICleanableButton;

public class CleanableTogetherButton extends TogetherButton implements ICleanableButton
{
    /**
     * Created in initEditButton; manageEditMode and onMeasure use it, so they depend on init
     * having run.
     */
    private ImageView editButton;
    private IEditTogetherBtnListener editBtnListener;
    /**
     * Defaults to false, so a new button starts with the icon gone and the text centered.
     */
    private boolean useEditMode;
    private int cleanResourceId;

    public CleanableTogetherButton(final Context context)
    {
        super(context);
    }

    public CleanableTogetherButton(final Context context,
            final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CleanableTogetherButton(final Context context,
            final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init()
    {
        // Parent setup runs first because initEditButton adds the icon to the inherited
        // inflatedView and re-lays the inherited textView.
        super.init();
        initEditButton();
    }

    private void initEditButton()
    {
        // The icon gets its own listener below, so a tap on it reports onCleanBtnClick instead of
        // this onChangeClick.
        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (editBtnListener != null)
                    editBtnListener.onChangeClick(CleanableTogetherButton.this);
            }
        });
        editButton = new ImageView(getContext());
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        editButton.setLayoutParams(lp);
        editButton.setImageResource(cleanResourceId);
        inflatedView.addView(editButton);

        editButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(final View v)
            {
                if (editBtnListener != null)
                    editBtnListener.onCleanBtnClick(CleanableTogetherButton.this);
            }
        });

        // Padding is recomputed after the icon is added. The current mode is then applied, which
        // at this point is off, so the icon starts hidden.
        updatePadding();
        manageEditMode();
    }

    @Override
    protected void readAttributes(final Context context, final AttributeSet attrs)
    {
        super.readAttributes(context, attrs);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CleanableTogetherButton);

        // Only attributes actually given a value are visited. If the clean icon is absent, case 0
        // never runs and cleanResourceId keeps the icon_cancel default set here.
        cleanResourceId = R.drawable.icon_cancel;
        final int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; ++i)
        {
            final int attr = typedArray.getIndex(i);
            switch (attr)
            {
                // first attribute of the styleable: the clean icon
                case 0:
                    cleanResourceId = typedArray.getResourceId(attr, R.drawable.icon_cancel);
                    break;
                default:
                    break;
            }
        }
        // The TypedArray goes back to the pool here, so nothing may read it after this call.
        typedArray.recycle();
    }

    /**
     * With edit mode on, the text fills the width and the icon shows at the end. With it off, the
     * icon is GONE and the wrapping text is centered both ways.
     */
    private void manageEditMode()
    {
        if (useEditMode)
        {
            editButton.setVisibility(VISIBLE);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            textView.setLayoutParams(lp);
        }
        else
        {
            editButton.setVisibility(GONE);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            textView.setLayoutParams(lp);
        }
    }

    @Override
    public void setEditButtonListener(final IEditTogetherBtnListener listener)
    {
        editBtnListener = listener;
    }

    @Override
    public void setEditMode(final boolean value)
    {
        useEditMode = value;
        manageEditMode();
    }

    @Override
    public boolean isEditMode()
    {
        return useEditMode;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // After the normal pass, text and icon are measured again in edit mode so the narrowed
        // text width from measureChild takes effect. The button's own measured size still comes
        // from super.
        if (isEditMode())
        {
            measureChild(textView, widthMeasureSpec, heightMeasureSpec);
            measureChild(editButton, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void measureChild(final View child, final int parentWidthMeasureSpec, final int parentHeightMeasureSpec)
    {
        // Only the text view gets a narrower width spec, and the parent's mode is kept. For
        // example, if pxFromDp(65) is 130, a 400-px parent width becomes 270. All other children,
        // and null, get the unchanged spec.
        if (child != null && child.equals(textView))
        {
            final int fakeSize = MeasureSpec.getSize(parentWidthMeasureSpec) - (int) pxFromDp(65);
            super.measureChild(child, MeasureSpec.makeMeasureSpec(fakeSize, MeasureSpec.getMode(parentWidthMeasureSpec)), parentHeightMeasureSpec);
        }
        else
        {
            super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
        }
    }

}
