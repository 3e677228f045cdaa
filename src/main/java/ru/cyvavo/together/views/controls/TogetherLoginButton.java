/*
 * A cleanable button for a login action whose layout follows the logged-in state. Its text size
 * and vertical padding come from the login-view dimension resources. When logged in it is
 * horizontal and left-aligned, with left paddings. When logged out it is vertical and centred,
 * with a minimum height of 100.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import ru.cyvavo.together.R;

public class TogetherLoginButton extends CleanableTogetherButton {

	private boolean isLogged = false;

	public TogetherLoginButton(Context context) {
		super(context);
	}

	public TogetherLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TogetherLoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void init() {
		// textView exists only after super.init has inflated the layout, so the text size and
		// paddings are applied after it.
		super.init();
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.com_facebook_loginview_text_size));
		calculatePaddings();
	}

	public void setLoggedIn(boolean isLogged) {
		this.isLogged = isLogged;
		calculatePaddings();
	}

	private void calculatePaddings() {
		int imagePadding = 0;
		if (isLogged) {
			// Raw pixels, not converted from dp, as are the 100 and 24 below.
			imagePadding = 50;
		}
		// The same dimension is used for both top and bottom padding.
		textView.setPadding(imagePadding, getResources().getDimensionPixelSize(R.dimen.com_facebook_loginview_padding_bottom), 0,
				getResources().getDimensionPixelSize(R.dimen.com_facebook_loginview_padding_bottom));

		setOrientation(isLogged ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		setMinimumHeight(isLogged ? 0 : 100);
		setGravity(isLogged ? Gravity.LEFT : Gravity.CENTER);

		inflatedView.setPadding(isLogged ? 24 : 0, 0, 0, 0);
	}

}
