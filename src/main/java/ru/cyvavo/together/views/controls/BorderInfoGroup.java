/*
 * Horizontal group that shows a selected border and lets it be added, changed or removed. Two
 * inputs drive it, edit mode and the selected border URL, and each setter calls updateView, which
 * sets the visibility of the add button, text, preview, change and remove buttons from them.
 * Clicks are passed to one IEditTogetherBtnListener: add and change both call onChangeClick,
 * remove calls onCleanBtnClick.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.snapshot.SnapshotSquareView;

public class BorderInfoGroup extends LinearLayout implements IBorderCleanableButton {
    private IEditTogetherBtnListener editListener;

    private TextView borderTextView;
    private TogetherButton addBorderBtn;
    private SnapshotSquareView borderPreview;
    private ImageButton removeBorderBtn;
    private ImageButton changeBorderBtn;

    private boolean editMode = false;
    private String selectedBorderUrl = null;


    public BorderInfoGroup(Context context) {
        super(context);
        init();
    }

    public BorderInfoGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BorderInfoGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        inflate(getContext(), R.layout.btn_border_cleanable, this);
        setOrientation(LinearLayout.HORIZONTAL);
        // Child layout weights are measured against a total of 2.
        setWeightSum(2);
        setGravity(Gravity.CENTER_VERTICAL);
        borderTextView = (TextView) findViewById(R.id.btn_border_frame_text);
        borderPreview = (SnapshotSquareView) findViewById(R.id.btn_border_frame_preview);
        addBorderBtn = (TogetherButton) findViewById(R.id.btn_border_add_frame);
        // The add and change buttons report the same callback, so a listener cannot tell them
        // apart.
        addBorderBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editListener != null)
                    editListener.onChangeClick(BorderInfoGroup.this);
            }
        });
        changeBorderBtn = (ImageButton) findViewById(R.id.btn_border_edit_frame);
        changeBorderBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editListener != null)
                    editListener.onChangeClick(BorderInfoGroup.this);
            }
        });
        removeBorderBtn = (ImageButton) findViewById(R.id.btn_border_remove_frame);
        removeBorderBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editListener != null)
                    editListener.onCleanBtnClick(BorderInfoGroup.this);
            }
        });
        // Edit mode is off and no URL is set yet, so every child starts hidden.
        updateView();
    }

    @Override
    public void setEditButtonListener(IEditTogetherBtnListener listener) {
        editListener = listener;
    }

    @Override
    public void setEditMode(boolean value) {
        editMode = value;
        updateView();
    }

    /**
     * Show preview of the selected border
     *
     * @param borderUrl
     */
    @Override
    public void setSelectedBorder(String borderUrl) {
        // Only null counts as no border.
        selectedBorderUrl = borderUrl;
        updateView();
    }

    /**
     * Four cases: edit mode with no border shows only the add button; edit mode with a border
     * shows text, preview, change and remove; view mode with no border hides everything; view mode
     * with a border shows only text and preview. Every call with a border passes the URL to the
     * preview again.
     */
    private void updateView() {
        if (editMode) {
            if (selectedBorderUrl == null) {
                addBorderBtn.setVisibility(VISIBLE);

                borderTextView.setVisibility(GONE);
                borderPreview.setVisibility(GONE);
                changeBorderBtn.setVisibility(GONE);
                removeBorderBtn.setVisibility(GONE);
            } else {
                addBorderBtn.setVisibility(GONE);

                borderTextView.setVisibility(VISIBLE);
                borderPreview.setVisibility(VISIBLE);
                changeBorderBtn.setVisibility(VISIBLE);
                removeBorderBtn.setVisibility(VISIBLE);
                borderPreview.setScreen(selectedBorderUrl, null);
            }
        } else {
            if (selectedBorderUrl == null) {
                addBorderBtn.setVisibility(GONE);

                borderTextView.setVisibility(GONE);
                borderPreview.setVisibility(GONE);
                changeBorderBtn.setVisibility(GONE);
                removeBorderBtn.setVisibility(GONE);
            } else {
                addBorderBtn.setVisibility(GONE);

                borderTextView.setVisibility(VISIBLE);
                borderPreview.setVisibility(VISIBLE);
                changeBorderBtn.setVisibility(GONE);
                removeBorderBtn.setVisibility(GONE);
                borderPreview.setScreen(selectedBorderUrl, null);
            }
        }
    }

    @Override
    public boolean isEditMode() {
        return editMode;
    }
}
