/*
 * Shows a soundtrack in one of two modes: a plain icon and title when viewing, or a cleanable
 * button when editing. Each setter stores its value and calls updateView, which rebuilds
 * visibility and text from editMode and soundtrackTitle alone, so the calls may come in any order.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class SoundtrackInfoGroup extends LinearLayout implements ISoundtrackCleanableButton {

	private View soundIcon;
	private TextView soundTitleView;
	private CleanableTogetherButton soundButton;
	private String soundtrackTitle = null;
	private boolean editMode = false;
	private IEditTogetherBtnListener listener;

	public SoundtrackInfoGroup(final Context context) {
		super(context);
		init();
	}

	public SoundtrackInfoGroup(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SoundtrackInfoGroup(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.btn_sound_cleanable, this);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		soundTitleView = (TextView) findViewById(R.id.btn_sound_title);
		soundIcon = findViewById(R.id.btn_sound_icon);
		soundButton = (CleanableTogetherButton) findViewById(R.id.btn_soundtrack);

		updateView();
	}

	/**
	 * In edit mode the icon and title are hidden, and the button shows either the select prompt
	 * with its clean mode off or the title with it on. In view mode the button is hidden, and with
	 * no title nothing is shown at all.
	 */
	private void updateView() {
		if (editMode) {
			soundButton.setVisibility(VISIBLE);
			soundIcon.setVisibility(GONE);
			soundTitleView.setVisibility(GONE);
			// Only null counts as no title; an empty string is treated as a title and turns the
			// button's edit mode on.
			if (soundtrackTitle == null) {
				soundButton.setText(getResources().getString(R.string.btn_label_select_soundtrack));
				soundButton.setEditMode(false);
			} else {
				soundButton.setText(soundtrackTitle);
				soundButton.setEditMode(true);
			}
		} else {
			soundButton.setVisibility(GONE);
			if (soundtrackTitle == null) {
				soundIcon.setVisibility(GONE);
				soundTitleView.setVisibility(GONE);
			} else {
				soundIcon.setVisibility(VISIBLE);
				soundTitleView.setVisibility(VISIBLE);
				soundTitleView.setText(soundtrackTitle);
			}
		}
	}

	@Override
	public void setSoundtrackTitle(final String title) {
		soundtrackTitle = title;
		updateView();
	}

	@Override
	public void setEditMode(final boolean editMode) {
		this.editMode = editMode;
		updateView();
	}

	@Override
	public boolean isEditMode() {
		return editMode;
	}

	@Override
	public void setEditButtonListener(final IEditTogetherBtnListener listener) {
		// The field keeps a reference, but clicks reach the listener only through the inner
		// button, which is given the same object.
		this.listener = listener;
		soundButton.setEditButtonListener(listener);
	}
}
