/*
 * Base LinearLayout for empty-state placeholders; it holds one optional PlaceholderListener for
 * create-album and import actions. Every constructor calls init after super, so subclasses
 * override init to inflate their own layout. Because init runs inside the superclass constructor,
 * subclass field initializers have not yet run at that point.
 */
package ru.cyvavo.together.views.placeholders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PlaceholderBase extends LinearLayout {
    public interface PlaceholderListener {
        public void onCreateAlbum();
        public void onImport();
    }

    protected PlaceholderListener listener;

    public PlaceholderBase(Context context) {
        super(context);
        init();
    }

    public PlaceholderBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlaceholderBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init(){

    }

    /**
     * Can be called at any time after construction. Subclasses read listener when a click happens
     * and skip the call when it is null.
     */
    public void setPlaceholderListener(PlaceholderListener l){
        listener = l;
    }
}
