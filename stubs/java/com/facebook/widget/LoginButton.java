/*
 * Stand-in for the Facebook SDK 3.x LoginButton, which is not available here: the served SDKs
 * (3.20.0, 3.23.1) keep logoutText and setButtonText() private, which the app's subclass uses.
 * A tap closes the open session, or starts the login screen (LoginActivity) for a result, which
 * the activity hands to UiLifecycleHelper.onActivityResult; a click listener set on the button
 * still hears every tap, after the button's own work.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.LoginActivity;
import com.facebook.Session;

public class LoginButton extends Button {
    /**
     * Shown while the active session is open; null keeps the current text.
     */
    protected String logoutText;

    private View.OnClickListener externalListener;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSession();
                if (externalListener != null) {
                    externalListener.onClick(v);
                }
            }
        });
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        externalListener = listener;
    }

    protected void setButtonText() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened() && logoutText != null) {
            setText(logoutText);
        }
    }

    private void toggleSession() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
        } else {
            if (session == null || session.getState().isClosed()) {
                session = new Session(getContext());
                Session.setActiveSession(session);
            }
            ((Activity) getContext()).startActivityForResult(new Intent(getContext(), LoginActivity.class),
                    Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE);
        }
    }
}
