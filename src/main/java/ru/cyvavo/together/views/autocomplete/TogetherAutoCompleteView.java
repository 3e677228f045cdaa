/*
 * Token-style autocomplete field whose tokens are either database cursor rows or plain typed
 * strings. getTitleForObject turns a token into display text, reading cursor rows through the
 * adapter's convertToString. getViewForObject inflates the tag layout and puts that text into its
 * label. defaultObject turns free-typed text into a String token, which getTitleForObject then
 * accepts as a CharSequence.
 */
package ru.cyvavo.together.views.autocomplete;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import ru.cyvavo.together.R;

public class TogetherAutoCompleteView extends TokenCompleteTextView {
    public TogetherAutoCompleteView(Context context) {
        super(context);
    }

    public TogetherAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TogetherAutoCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getViewForObject(Object object) {
        CharSequence text = getTitleForObject(object);

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent only supplies layout parameters for inflation; attachToRoot is false, so the
        // tag view is not added to it.
        ViewGroup parent = (ViewGroup) getParent();

        ViewGroup view = (ViewGroup) l.inflate(R.layout.tag_element, parent, false);
        ((TextView) view.findViewById(R.id.te_label)).setText(text);

        return view;
    }

    @Override
    protected CharSequence getTitleForObject(Object object) {
        CharSequence res = null;
        // Without an adapter every token, even a plain string, gets a null title.
        if(getAdapter() != null && object != null){
            if(object instanceof Cursor){
                res = getAdapter().convertToString((Cursor)object);
            } else if(object instanceof CharSequence){
                res = (CharSequence)object;
            } else res = null;
        } else res = null;
        return res;
    }

    @Override
    protected Object defaultObject(String completionText) {
        return completionText;
    }

    /**
     * The cast means any adapter set on this view must be a SimpleCursorAdapter, or this call
     * throws ClassCastException.
     */
    @Override
    public SimpleCursorAdapter getAdapter() {
        return (SimpleCursorAdapter)super.getAdapter();
    }
}
