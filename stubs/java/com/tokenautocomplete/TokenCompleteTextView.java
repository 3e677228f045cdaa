/*
 * Stand-in for TokenAutoComplete's TokenCompleteTextView (com.tokenautocomplete), which is not
 * available in the form the app uses: the served versions (2.0.7, 2.0.8) lack getTitleForObject
 * and the listener's onTokenTitleAdded/onTokenTitleRemoved. A small working token field: a fixed
 * prefix, then one token per object, drawn with the view getViewForObject gives for it, then the
 * text being typed, which the adapter's suggestions complete.
 */
package com.tokenautocomplete;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    /**
     * What a tap on a token does.
     */
    public enum TokenClickStyle {
        None,
        Delete
    }

    public interface TokenListener<T> {
        void onTokenAdded(T token);

        void onTokenRemoved(T token);

        void onTokenTitleAdded(CharSequence title);

        void onTokenTitleRemoved(CharSequence title);
    }

    // Stands for a token whose title is empty, so that the token still has text to sit on.
    private static final String EMPTY_TITLE = "\uFFFC";

    private TokenListener<T> listener;
    private TokenClickStyle tokenClickStyle = TokenClickStyle.None;
    private int prefixLength = 0;
    private boolean editingInternally = false;
    private T pickedObject;
    private final List<TokenSpan> removedTokens = new ArrayList<TokenSpan>();
    private final TokenTokenizer tokenizer = new TokenTokenizer();

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The view that shows the token for this object.
     */
    protected abstract View getViewForObject(T object);

    /**
     * The token's title, told to the listener when the token comes and goes.
     */
    protected abstract CharSequence getTitleForObject(T object);

    /**
     * The object for typed text that matches no suggestion.
     */
    protected abstract T defaultObject(String completionText);

    private void init() {
        setTokenizer(tokenizer);
        InputFilter[] filters = getFilters();
        InputFilter[] withPrefixGuard = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, withPrefixGuard, 0, filters.length);
        withPrefixGuard[filters.length] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The user cannot change the prefix: such an edit keeps what was there.
                if (!editingInternally && dstart < prefixLength) {
                    return dest.subSequence(dstart, dend);
                }
                return null;
            }
        };
        setFilters(withPrefixGuard);
        addTextChangedListener(new TokenWatcher());
    }

    public void setTokenListener(TokenListener<T> listener) {
        this.listener = listener;
    }

    public void setTokenClickStyle(TokenClickStyle tokenClickStyle) {
        this.tokenClickStyle = tokenClickStyle;
    }

    /**
     * This field always shows all its tokens; it has no collapsed form to allow.
     */
    public void allowCollapse(boolean allowCollapse) {
    }

    /**
     * Fixed text before the tokens, e.g. a label.
     */
    public void setPrefix(CharSequence prefix) {
        editingInternally = true;
        getText().replace(0, prefixLength, prefix);
        editingInternally = false;
        prefixLength = prefix.length();
        if (getSelectionStart() < prefixLength) {
            setSelection(prefixLength);
        }
    }

    /**
     * Adds a token after the present ones, without a suggestion being picked. sourceText is its
     * title when getTitleForObject has none.
     */
    public void addObject(T object, CharSequence sourceText) {
        insertToken(object, sourceText, tokensEnd(getText()));
    }

    /**
     * Turns the typed text into a token: the suggestion picked in the list, else the
     * defaultObject for the text. Without typed text nothing happens.
     */
    @Override
    public void performCompletion() {
        if (getListSelection() != ListView.INVALID_POSITION) {
            super.performCompletion();
            return;
        }
        Editable text = getText();
        int end = getSelectionEnd() < prefixLength ? text.length() : getSelectionEnd();
        int start = tokenizer.findTokenStart(text, end);
        String typed = text.subSequence(start, end).toString().trim();
        if (!typed.isEmpty()) {
            replaceText(typed);
        }
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        @SuppressWarnings("unchecked")
        T object = (T) selectedItem;
        pickedObject = object;
        CharSequence title = getTitleForObject(object);
        return title == null ? "" : title;
    }

    /**
     * Replaces the typed text with a token for the picked suggestion, or for the text itself.
     */
    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        T object = pickedObject != null ? pickedObject : defaultObject(text.toString());
        pickedObject = null;
        Editable editable = getText();
        int end = getSelectionEnd() < prefixLength ? editable.length() : getSelectionEnd();
        int start = tokenizer.findTokenStart(editable, end);
        editingInternally = true;
        editable.delete(start, end);
        editingInternally = false;
        insertToken(object, text, start);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The cursor never goes into the prefix.
        if (selStart < prefixLength && prefixLength <= length()) {
            setSelection(prefixLength, Math.max(prefixLength, selEnd));
            return;
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tokenClickStyle == TokenClickStyle.Delete && event.getActionMasked() == MotionEvent.ACTION_UP) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            Editable text = getText();
            if (offset >= 0) {
                for (TokenSpan span : text.getSpans(offset, offset, TokenSpan.class)) {
                    int spanStart = text.getSpanStart(span);
                    int spanEnd = text.getSpanEnd(span);
                    if (spanStart <= offset && offset < spanEnd) {
                        // Deleting the token's text removes the token; the watcher tells the
                        // listener.
                        text.delete(spanStart, spanEnd);
                        return true;
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    private void insertToken(T object, CharSequence fallbackTitle, int position) {
        CharSequence title = getTitleForObject(object);
        if (title == null) {
            title = fallbackTitle;
        }
        String shownText = title == null || title.length() == 0 ? EMPTY_TITLE : title.toString();
        TokenSpan span = new TokenSpan(getViewForObject(object), object, title);
        SpannableStringBuilder token = new SpannableStringBuilder(shownText);
        token.setSpan(span, 0, shownText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        token.append(' ');
        editingInternally = true;
        getText().insert(Math.max(position, prefixLength), token);
        editingInternally = false;
        if (listener != null) {
            listener.onTokenAdded(object);
            listener.onTokenTitleAdded(title);
        }
    }

    /**
     * Where the text after the last token (or after the prefix) begins.
     */
    private int tokensEnd(CharSequence text) {
        int end = Math.min(prefixLength, text.length());
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            for (TokenSpan span : spanned.getSpans(0, text.length(), TokenSpan.class)) {
                end = Math.max(end, spanned.getSpanEnd(span));
            }
        }
        // The space after a token belongs to it.
        while (end < text.length() && text.charAt(end) == ' ') {
            end++;
        }
        return end;
    }

    /**
     * The text being completed runs from the end of the token before the cursor to the cursor.
     */
    private class TokenTokenizer implements Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int start = Math.min(prefixLength, cursor);
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                for (TokenSpan span : spanned.getSpans(0, cursor, TokenSpan.class)) {
                    int spanEnd = spanned.getSpanEnd(span);
                    if (spanEnd <= cursor) {
                        start = Math.max(start, spanEnd);
                    }
                }
            }
            while (start < cursor && text.charAt(start) == ' ') {
                start++;
            }
            return start;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int end = text.length();
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                for (TokenSpan span : spanned.getSpans(cursor, text.length(), TokenSpan.class)) {
                    int spanStart = spanned.getSpanStart(span);
                    if (spanStart >= cursor) {
                        end = Math.min(end, spanStart);
                    }
                }
            }
            return end;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text;
        }
    }

    /**
     * A token whose text is partly deleted goes as a whole, and the listener hears of it.
     */
    private class TokenWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (count == 0 || !(s instanceof Spanned)) {
                return;
            }
            Spanned spanned = (Spanned) s;
            for (TokenSpan span : spanned.getSpans(start, start + count, TokenSpan.class)) {
                if (spanned.getSpanStart(span) < start + count && spanned.getSpanEnd(span) > start) {
                    removedTokens.add(span);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (removedTokens.isEmpty()) {
                return;
            }
            List<TokenSpan> removed = new ArrayList<TokenSpan>(removedTokens);
            removedTokens.clear();
            for (TokenSpan span : removed) {
                int spanStart = s.getSpanStart(span);
                int spanEnd = s.getSpanEnd(span);
                s.removeSpan(span);
                if (spanStart >= 0 && spanEnd > spanStart) {
                    // The space after the token goes with it.
                    s.delete(spanStart, spanEnd < s.length() && s.charAt(spanEnd) == ' ' ? spanEnd + 1 : spanEnd);
                }
            }
            if (listener != null) {
                for (TokenSpan span : removed) {
                    listener.onTokenRemoved(span.object);
                    listener.onTokenTitleRemoved(span.title);
                }
            }
        }
    }

    /**
     * Draws the token's view in place of its text.
     */
    private class TokenSpan extends ReplacementSpan {
        private final View view;
        private final T object;
        private final CharSequence title;

        TokenSpan(View view, T object, CharSequence title) {
            this.view = view;
            this.object = object;
            this.title = title;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            view.measure(maxWidth > 0
                            ? View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
                            : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            if (fm != null) {
                // The line grows upwards to fit the view.
                int missing = view.getMeasuredHeight() - (fm.descent - fm.ascent);
                if (missing > 0) {
                    fm.ascent -= missing;
                }
                fm.top = fm.ascent;
                fm.bottom = fm.descent;
            }
            return view.getMeasuredWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                int bottom, Paint paint) {
            canvas.save();
            canvas.translate(x, bottom - view.getMeasuredHeight());
            view.draw(canvas);
            canvas.restore();
        }
    }
}
