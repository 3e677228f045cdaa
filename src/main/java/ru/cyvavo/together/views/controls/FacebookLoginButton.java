/*
 * Extends the Facebook SDK LoginButton with an edit mode that mirrors the app's own buttons. A
 * whole-button click reports onChangeClick to the listener. With edit mode on, the button is
 * left-aligned, with the Facebook icon on the left, a clear icon on the right and padding taken
 * from dimens. With it off, the button is centered with no icons and no padding. Every constructor
 * ends in manageEditMode with edit mode off, so a new button starts in the plain centered look.
 * setLogOutText replaces the inherited logout text and refreshes the label.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.facebook.widget.LoginButton;

import ru.cyvavo.together.R;

public class FacebookLoginButton extends LoginButton
{
    private IEditTogetherBtnListener editBtnListener;

    private boolean useEditMode;
    private boolean isLogged = false;
    public FacebookLoginButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        modifyInflation();
    }

    public FacebookLoginButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        modifyInflation();
    }

    public FacebookLoginButton(Context context)
    {
        super(context);
        modifyInflation();
    }

    private void modifyInflation()
    {
        // These top and right drawables are replaced at once, because initEditButton runs
        // manageEditMode with useEditMode still false, which clears all four.
        setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.com_facebook_inverse_icon, R.drawable.abc_ic_clear_mtrl_alpha, 0);
        initEditButton();
    }

    private void initEditButton()
    {
        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (editBtnListener != null)
                    editBtnListener.onChangeClick(FacebookLoginButton.this);
            }
        });
        manageEditMode();
    }

    private void manageEditMode()
    {
        if (useEditMode)
        {
            setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.com_facebook_inverse_icon, 0, R.drawable.abc_ic_clear_mtrl_alpha, 0);
            // Left and right padding come from their own dimens, and top and bottom both use the
            // padding_bottom dimen.
            setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.facebook_loginview_compound_drawable_padding_left));
            setPadding(getResources().getDimensionPixelSize(R.dimen.com_facebook_loginview_padding_left),
                    getResources().getDimensionPixelSize(R.dimen.com_facebook_loginview_padding_bottom),
                    getResources().getDimensionPixelSize(R.dimen.com_facebook_loginview_padding_right),
                    getResources().getDimensionPixelSize(R.dimen.com_facebook_loginview_padding_bottom));
        }
        else
        {
            setGravity(Gravity.CENTER);
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            setCompoundDrawablePadding(0);
            setPadding(0, 0, 0, 0);
        }
    }

    public void setEditButtonListener(final IEditTogetherBtnListener listener)
    {
        editBtnListener = listener;
    }

    public void setEditMode(final boolean value)
    {
        useEditMode = value;
        manageEditMode();
    }

    public boolean isEditMode()
    {
        return useEditMode;
    }
    public void setLoggedIn(boolean isLogged) {
        this.isLogged = isLogged;
    }
    public void setLogOutText(String text) {
        // Writes the inherited logoutText field and then calls setButtonText so the new text
        // shows.
        logoutText = text;
        setButtonText();
    }
}
