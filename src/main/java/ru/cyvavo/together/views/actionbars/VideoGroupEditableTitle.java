/*
 * Shows a centred title that switches between an editable EditText and a read-only TextView, both
 * inflated from one layout. The text field is what both views show: setText pushes it into the
 * EditText, and every edit flows back through the TextWatcher into text and the TextView. Edit
 * mode picks the visible view and context mode picks the background colour. The Done key,
 * openKeyboard and clearFocus together show and hide the soft keyboard and the cursor.
 */
package ru.cyvavo.together.views.actionbars;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class VideoGroupEditableTitle extends FrameLayout {

    private EditText editable;
    private TextView notEditable;

    /**
     * Both flags start false, so a fresh view shows the read-only TextView on the normal action
     * bar background.
     */
    private boolean editMode = false;
    private boolean contextMode = false;
    private String text = null;

    public VideoGroupEditableTitle(Context context) {
        super(context);
        init();
    }

    public VideoGroupEditableTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoGroupEditableTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        inflate(getContext(), R.layout.editable_titile, this);
        this.setBackgroundColor(getResources().getColor(R.color.action_bar_background));
        this.editable = (EditText) this.findViewById(R.id.toolbar_editable_title);
        this.editable.setGravity(Gravity.CENTER_HORIZONTAL);
        this.editable.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                // The cursor appears only after a tap and is hidden again in clearFocus, so the
                // field looks like plain text until touched.
                editable.setCursorVisible(true);
            }
        });
        this.editable.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done goes through this view's clearFocus override, which hides the keyboard
                    // and the cursor; other editor actions return false and keep their default
                    // handling.
                    clearFocus();
                    handled = true;
                }
                return handled;
            }
        });
        this.editable.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps text and the TextView in step with typing, so getText returns the latest
                // edit without reading the EditText.
                if(s == null){
                    text = null;
                }else{
                    text = s.toString();
                }
                setTextInternal();
            }
        });
        this.notEditable = (TextView) this.findViewById(R.id.toolbar_not_editable_title);
        notEditable.setGravity(Gravity.CENTER_HORIZONTAL);
        // Applies the starting flag values; this has to come after both child views are found,
        // since manageEditMode changes their visibility.
        manageContextMode();
        manageEditMode();
    }

    private void manageEditMode(){
        if(this.editMode){
            this.editable.setVisibility(VISIBLE);
            this.notEditable.setVisibility(GONE);
        }else{
            this.editable.setVisibility(GONE);
            this.notEditable.setVisibility(VISIBLE);
        }
    }

    private void manageContextMode(){
        if(this.contextMode){
            this.setBackgroundColor(getResources().getColor(R.color.action_bar_context_background));
        }else{
            this.setBackgroundColor(getResources().getColor(R.color.action_bar_background));
        }
    }

    private void applyText(){
        // Setting the EditText fires the TextWatcher, which stores the EditText's content back
        // into text. With null, the EditText shows empty text and the watcher stores "", so
        // getText then returns an empty string.
        this.editable.setText(text);
        setTextInternal();
    }

    private void setTextInternal(){
        this.notEditable.setText(this.text);
    }

    public void setEditMode(boolean editMode){
        this.editMode = editMode;
        manageEditMode();
    }

    public void setContextMode(boolean contextMode){
        this.contextMode = contextMode;
        manageContextMode();
    }

    public void setText(String text){
        this.text = text;
        applyText();
    }

    public String getText(){
        return this.text;
    }

    @Override
    public void clearFocus() {
        setImeVisibility(false);
        super.clearFocus();
        editable.setCursorVisible(false);
    }

    public void openKeyboard(){
        // The EditText takes focus first so that showSoftInput opens the keyboard for it.
        editable.requestFocus();
        setImeVisibility(true);
    }

    private void setImeVisibility(boolean b){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // When the input method service is unavailable the keyboard is left as it is.
        if (imm != null) {
            if(b){
                imm.showSoftInput(editable, InputMethodManager.SHOW_IMPLICIT);
            }else{
                imm.hideSoftInputFromWindow(editable.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // The listener goes on both the EditText and this container; the null check covers calls
        // made before init has found the EditText.
        if(editable != null) {
            editable.setOnFocusChangeListener(l);
        }
        super.setOnFocusChangeListener(l);
    }

    public void ensureCursor(boolean visible){
        editable.setCursorVisible(visible);
    }
}
