/*
 * Content container that inflates progress_content_container instead of the default layout and
 * always shows both the video preview and the record info views. Upload state, download state and
 * the progress button listener are passed through to the record info element.
 */
package ru.cyvavo.together.views.contentcontainer.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.contentcontainer.ContentContainer;
import ru.cyvavo.together.views.contentcontainer.RecordProgressInfoElement;
import ru.cyvavo.together.views.controls.ProgressControlsView;

public class ProgressContentContainer extends ContentContainer{
    public ProgressContentContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProgressContentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressContentContainer(Context context) {
        super(context);
    }

    @Override
    protected void makeCustomInflate() {
        inflate(getContext(),
                R.layout.progress_content_container, this);
    }

    @Override
    protected void manageViewType() {
        ((View)videoPreview).setVisibility(View.VISIBLE);
        ((View)recordInfo).setVisibility(View.VISIBLE);
    }

    /**
     * Each of these three setters casts recordInfo to RecordProgressInfoElement, so the inflated
     * layout must supply that type; any other type throws ClassCastException.
     */
    public void setUploadState(int state){
        ((RecordProgressInfoElement)recordInfo).setUploadState(state);
    }
    public void setDownloadState(int state){
        ((RecordProgressInfoElement)recordInfo).setDownloadState(state);
    }
    public void setProgressButtonsListener(ProgressControlsView.IProgressButtonsListener listener){
        ((RecordProgressInfoElement)recordInfo).setProgressButtonsListener(listener);
    }
}
