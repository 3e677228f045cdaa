/*
 * Row of resume, stop and remove buttons inflated from progress_buttons for one progress item. The
 * caller sets an id, a type and then a state. Each click sends the matching callback with the
 * current id and type to the listener, and is ignored if no listener is set. State 5 shows resume
 * and remove and hides stop. Any other state shows only stop.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.cyvavo.together.R;

public class ProgressControlsView extends LinearLayout
{

    private Button resumeBtn;
    private Button stopBtn;
    private Button removeBtn;

    /**
     * Button visibility is applied only by setProgressState, so until then the buttons keep the
     * visibility given in the layout.
     */
    protected int progressState;
    private IProgressButtonsListener listener;
    /**
     * Stays -1 until setContentId, so clicks before that report -1.
     */
    private int localId = -1;
    /**
     * Stays 0 until setProgressType is called.
     */
    private int progressType;

    /**
     * Each callback gets the id and type held by the view at the moment of the click.
     */
    public interface IProgressButtonsListener
    {
        public void onProgressPaused(int id, int type);
        public void onProgressResumed(int id, int type);
        public void onProgressRemoved(int id, int type);
    }

    public ProgressControlsView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        inflate(getContext(), R.layout.progress_buttons, this);
        setOrientation(HORIZONTAL);
        resumeBtn = (Button) findViewById(R.id.resume_progress);
        stopBtn = (Button) findViewById(R.id.stop_progress);
        removeBtn = (Button) findViewById(R.id.remove_progress);
        resumeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (listener != null)
                    listener.onProgressResumed(localId, progressType);
            }
        });
        stopBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (listener != null)
                    listener.onProgressPaused(localId, progressType);
            }
        });
        removeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (listener != null)
                    listener.onProgressRemoved(localId, progressType);
            }
        });
    }

    public void setContentId(int localId) {
        this.localId = localId;
    }

    public void setProgressType(int type) {
        progressType = type;
    }

    public void setProgressState(final int state)
    {
        progressState = state;
        manageProgressState();
    }

    public int getProgressState()
    {
        return progressState;
    }

    private void manageProgressState()
    {
        // state 5: progress is paused
        if (progressState == 5)
        {
            stopBtn.setVisibility(GONE);
            resumeBtn.setVisibility(VISIBLE);
            removeBtn.setVisibility(VISIBLE);
        }
        else
        {
            stopBtn.setVisibility(VISIBLE);
            resumeBtn.setVisibility(GONE);
            removeBtn.setVisibility(GONE);
        }
    }

    public void setProgressButtonsListener(final IProgressButtonsListener progressButtonsListener)
    {
        listener = progressButtonsListener;
    }
}
