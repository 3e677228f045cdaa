/*
 * Shows one transfer's progress as a horizontal row: a bar, a percent label, a status label and an
 * upload-or-download icon, all found in an inflated layout. Callers set a type, push state codes
 * and push progress values, and each of these updates only the children it touches. The blocked
 * flag links the last two calls. The paused state (5) sets it, so later progress values still move
 * the bar but leave the paused label and the hidden percent alone. The waiting state (3) clears
 * it. progressType starts at 0, so the upload wording is used until another type is set.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class ProgressInfoView extends LinearLayout {

    private ProgressBar progressBar;
    private TextView progressText, progressStatusText;
    private ImageView progressTypeIcon;

    /**
     * Set by the paused state and cleared by the waiting state; while true, setProgress moves only
     * the bar.
     */
    private boolean blocked;
    /**
     * 0 means upload; setProgress gives the download wording for 1 and 2 and leaves the status
     * text unchanged for any other value.
     */
    private int progressType;

    public ProgressInfoView(Context context) {
        super(context);
        init();
    }

    public ProgressInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        // Inflates the children into this view itself, so the lookups below must run after it.
        inflate(getContext(), R.layout.progress_info_view, this);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressText = (TextView)findViewById(R.id.progressText);
        progressTypeIcon = (ImageView)findViewById(R.id.progressTypeIndicatorIcon);
        progressStatusText = (TextView)findViewById(R.id.progressStatusText);
    }

    public void setProgressType(int progressType) {

        this.progressType = progressType;
        if (progressTypeIcon != null) {
            // 0 - upload, anything else - download
            if (progressType == 0) {
                progressTypeIcon.setImageResource(R.drawable.icon_uploading);
            }
            else {
                progressTypeIcon.setImageResource(R.drawable.icon_downloading);
            }
        }
    }

    /**
     * Only states 3 and 5 change anything; any other code leaves the labels and the blocked flag
     * as they were. Both hide the percent label until the next unblocked non-zero progress shows
     * it again.
     */
    public void setProgressState(int progressState) {

        if (progressStatusText != null && progressText != null) {
            switch (progressState) {
                case 3:
                    blocked = false;
                    progressStatusText.setText(R.string.progress_label_waiting);
                    progressText.setVisibility(View.GONE);
                    break;
                case 5:
                    blocked = true;
                    progressStatusText.setText(R.string.progress_label_paused);
                    progressText.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    public void setProgress(int progress)
    {
        // For 0 the bar passes through 100 before settling at 0. The labels are not touched, so a
        // zero never shows "0 %".
        if (progress == 0) {
            progressBar.setProgress(100);
        }
        progressBar.setProgress(progress);

        // Example: type 1, not blocked, progress 42 gives the downloading label and "42 %" made
        // visible; the same call while paused only moves the bar.
        if (progress != 0 && !blocked && progressText != null && progressStatusText != null) {

            if (progressType == 0) {
                progressStatusText.setText(R.string.progress_label_uploading);
            }
            else if (progressType == 1 || progressType == 2) {
                progressStatusText.setText(R.string.progress_label_downloading);
            }

            progressText.setVisibility(View.VISIBLE);
            progressText.setText(String.valueOf(progress)+" %");
        }
    }
}
