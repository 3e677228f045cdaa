/*
 * Reserves space the height of the system status bar on Android 5.0 (API 21) and later, and hides
 * itself below that. Each constructor runs init, which sets the view GONE on older versions, and
 * onMeasure keeps the measured width but replaces the height with getStatusbarHeight. The static
 * helpers give other code the same height, and the API-dependent one returns 0 below API 21.
 */
package ru.cyvavo.together.views.actionbars;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TogetherStatusBar  extends FrameLayout {

    public TogetherStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TogetherStatusBar(Context context) {
        super(context);
        init();
    }

    public TogetherStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        if(isUnderLollipop()){
            setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!isUnderLollipop()) {
            // The height comes from the platform dimension, not from the layout params, so any
            // height given in XML is overridden here.
            setMeasuredDimension(getMeasuredWidth(), getStatusbarHeight(getContext()));
        }
    }

    private boolean isUnderLollipop(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static final int getStatusbarHeight(Context context) {
        int result = 0;
        // Looks up the framework's own "status_bar_height" dimension by name; getIdentifier
        // returns 0 when it is absent, and the result then stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static final int getStatusbarHeightApiDepended(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getStatusbarHeight(context);
        }else{
            return 0;
        }
    }
}
