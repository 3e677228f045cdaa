/*
 * A clickable row or column holding an icon and a label, set up from XML attributes or from
 * setters. The attribute constructors run readAttributes before init. init then inflates the
 * layout and applies the text, the icon and a background that changes when pressed or selected.
 * The text style is reapplied on each setText. The padding between label and icon depends on
 * whether both are shown and on the square flag. When square, onMeasure makes the height equal to
 * the width.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class TogetherButton extends LinearLayout {

	protected String labelText = "";

	/**
	 * 0 means no icon.
	 */
	protected int iconResourceId = 0;

	/**
	 * Drawable ids for the normal and pressed/selected background; 0 leaves that state out.
	 */
	protected int backgroundSelectorNormalId = 0;
	protected int backgroundSelectorPressedId = 0;

	/**
	 * 0 keeps the TextView's default colour; a non-zero textColorSelector takes priority over
	 * textColor.
	 */
	protected int textColor = 0;
	protected int textColorSelector = 0;
	protected int textShadow = 0;
	/**
	 * 1 bold, 2 italic, 3 bold italic; other non-zero values give normal.
	 */
	protected int textStyle = 0;
	/**
	 * 2 lays out vertically; any other value lays out horizontally.
	 */
	protected int orientation = 0;
	/**
	 * In pixels; 0 keeps the default size.
	 */
	protected float textSizeDimention = 0;

	protected ViewGroup inflatedView;
	protected TextView textView;
	protected ImageView iconView;

	protected Boolean useText = false;
	protected Boolean useIcon = false;
	private boolean isSquare = false;

	/**
	 * Skips readAttributes, so all fields keep their defaults: no label, no icon, no background
	 * selector.
	 */
	public TogetherButton(final Context context) {
		super(context);
		init();
	}

	public TogetherButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		init();
	}

	public TogetherButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
		init();
	}

	protected void readAttributes(final Context context, final AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseRowButton);
		int count = typedArray.getIndexCount();
		for (int i = 0; i < count; i++) {
			// getIndex returns only the attributes actually set, so fields whose attribute is
			// missing keep their defaults.
			int attr = typedArray.getIndex(i);
			// attribute indices within the BaseRowButton styleable
			switch (attr) {
				case 0:
					labelText = typedArray.getString(attr);
					break;
				case 1:
					textColor = typedArray.getColor(attr, R.color.button_dark_label);
					break;
				case 2:
					textColorSelector = typedArray.getResourceId(attr, 0);
					break;
				case 3:
					textShadow = typedArray.getColor(attr, android.R.color.black);
					break;
				case 4:
					textSizeDimention = typedArray.getDimensionPixelSize(attr, 0);
					break;
				case 5:
					textStyle = typedArray.getInt(attr, 0);
					break;
				case 6:
					orientation = typedArray.getInt(attr, 0);
					break;
				case 7:
					iconResourceId = typedArray.getResourceId(attr, R.drawable.icon_device_active);
					break;

				case 8:
					backgroundSelectorNormalId = typedArray.getResourceId(attr, R.drawable.button_bg);
					break;
				case 9:
					backgroundSelectorPressedId = typedArray.getResourceId(attr, R.drawable.button_bg_fill);
					break;
			}
		}
		typedArray.recycle();
	}

	/**
	 * inflateView must come first, because the text and icon setters use the views it finds.
	 */
	protected void init() {
		inflateView();
		setText(labelText);
		setIcon(iconResourceId);
		setBackgroundSelector();
	}

	protected void inflateView() {

		// With a root given, inflate attaches the layout and returns the root, so inflatedView is
		// this button itself.
		inflatedView = (ViewGroup) inflate(getContext(), R.layout.together_button, this);
		if (orientation == 2) {
			setOrientation(LinearLayout.VERTICAL);
		} else {
			setOrientation(LinearLayout.HORIZONTAL);
		}
		setGravity(Gravity.CENTER);
		setClickable(true);
		textView = (TextView) inflatedView.findViewById(R.id.together_btn_text);
		iconView = (ImageView) inflatedView.findViewById(R.id.together_btn_icon);
	}

	public void setIcon(final int resId) {
		// A resource id of 0 counts as no icon, so the text padding is reset.
		useIcon = resId != 0;
		iconView.setImageResource(resId);
		updatePadding();
	}

	public void setIcon(final Bitmap bmp) {
		useIcon = bmp != null;
		iconView.setImageBitmap(bmp);
		updatePadding();
		requestLayout();
	}

	public void setText(final int resId) {
		setText(getContext().getString(resId));
	}

	public void setText(final String text) {
		// Null or empty text counts as no text, which drops the icon gap in updatePadding.
		useText = text != null && (text.length() > 0);
		updateTextProperties();
		textView.setText(text);
		updatePadding();
		requestLayout();
	}

	public void setTextColorSelector(final int selectorResourceId) {
		textColorSelector = selectorResourceId;
		updateTextProperties();
	}

	public void setTextSizeDimention(final float dimention) {
		textSizeDimention = dimention;
		updateTextProperties();
	}

	/**
	 * Applies only non-zero fields, so a zero value never resets a style set earlier.
	 */
	private void updateTextProperties() {
		if (textColorSelector != 0) {
			textView.setTextColor(getResources().getColorStateList(textColorSelector));
		} else if (textColor != 0) {
			textView.setTextColor(textColor);
		}

		if (textShadow != 0) {
			// The shadow falls 2 px right and 2 px down, with almost no blur.
			textView.setShadowLayer(0.01f, 2, 2, textShadow);
		}

		if (textStyle != 0) {
			int tf = 0;
			switch (textStyle) {
				case 1:
					tf = Typeface.BOLD;
					break;
				case 2:
					tf = Typeface.ITALIC;
					break;
				case 3:
					tf = Typeface.BOLD_ITALIC;
					break;
			}
			textView.setTypeface(null, tf);
		}

		if (textSizeDimention != 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeDimention);
		}
	}

	public void setBackgroundSelectors(final int normal, final int pressed) {
		backgroundSelectorNormalId = normal;
		backgroundSelectorPressedId = pressed;
		setBackgroundSelector();
	}

	/**
	 * At density 2, with both text and icon and not square, the text gets 14 px on the left and 20
	 * px on the right; when square, the left padding is 0.
	 */
	protected void updatePadding() {
		if (useText && useIcon) {
			textView.setPadding((int) pxFromDp(isSquare ? 0 : 7), 0, (int) pxFromDp(10), 0);
		} else {
			textView.setPadding(0, 0, 0, 0);
		}
	}

	public void setBackgroundSelector() {
		StateListDrawable slBackground = null;
		// StateListDrawable uses the first entry that matches, so the pressed and selected entries
		// go before the empty set, which matches every state.
		if (backgroundSelectorNormalId != 0 || backgroundSelectorPressedId != 0) {
			slBackground = new StateListDrawable();
			if (backgroundSelectorPressedId != 0) {
				slBackground.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(backgroundSelectorPressedId));
				slBackground.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(backgroundSelectorPressedId));
			}
			if (backgroundSelectorNormalId != 0) {
				slBackground.addState(new int[] {}, getResources().getDrawable(backgroundSelectorNormalId));
			}

		}
		// setBackground exists from API 16; older versions use setBackgroundDrawable. When both
		// ids are 0, the background is left as it is.
		if (Build.VERSION.SDK_INT < 16) {
			if (slBackground != null) {
				inflatedView.setBackgroundDrawable(slBackground);
			}
		} else {
			if (slBackground != null) {
				inflatedView.setBackground(slBackground);
			}
		}
		requestLayout();
	}

	public final void setIconPadding(final int left, final int top, final int right, final int bottom) {
		iconView.setPadding(left, top, right, bottom);
	}

	protected float pxFromDp(final float dp) {
		// Converts with the screen density: 7 dp at density 1.5 gives 10.5, which the callers' int
		// cast truncates to 10.
		return dp * getContext().getResources().getDisplayMetrics().density;
	}

	protected float dpFromPx(final float px) {
		return px / getContext().getResources().getDisplayMetrics().density;
	}

	protected void printSizeModes(final int wSpec, final int hSpec) {
		int wMode = MeasureSpec.getMode(wSpec);
		int hMode = MeasureSpec.getMode(hSpec);

		switch (wMode) {
			case MeasureSpec.AT_MOST:
				log("onMeasure Width mode = AT MOST " + MeasureSpec.getSize(wSpec));
				break;
			case MeasureSpec.UNSPECIFIED:
				log("onMeasure Width mode = UNSPECIFIED " + MeasureSpec.getSize(wSpec));
				break;
			case MeasureSpec.EXACTLY:
				log("onMeasure Width mode = EXACTLY " + MeasureSpec.getSize(wSpec));
				break;
		}

		switch (hMode) {
			case MeasureSpec.AT_MOST:
				log("onMeasure Height mode = AT MOST " + MeasureSpec.getSize(hSpec));
				break;
			case MeasureSpec.UNSPECIFIED:
				log("onMeasure Height mode = UNSPECIFIED " + MeasureSpec.getSize(hSpec));
				break;
			case MeasureSpec.EXACTLY:
				log("onMeasure Height mode = EXACTLY " + MeasureSpec.getSize(hSpec));
				break;
		}
	}

	public void setSquare(final boolean isSquare) {
		// Does not relayout or redo the padding; it takes effect at the next measure and the next
		// updatePadding call.
		this.isSquare = isSquare;
	}

	public final void setTextVisibility(final int visibility) {
		if (textView != null) {
			textView.setVisibility(visibility);
		}
	}

	@Override
	protected void onMeasure(final int wSpec, final int hSpec) {
		super.onMeasure(wSpec, hSpec);
		if (isSquare) {
			setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
		}
	}

	private void log(final String message) {
	}

	public final void setTextColor(final int color) {
		textView.setTextColor(color);
	}

	public final void setButtonBackgound(final Drawable drawable) {
		if (Build.VERSION.SDK_INT >= 16) {
			// Sets the background on this view, the same view inflatedView refers to.
			setBackground(drawable);
		} else {
			setBackgroundDrawable(drawable);
		}
	}
}
