/*
 * Compact record row showing a title, a ProgressInfoView and a ProgressControlsView, driven by
 * upload or download state calls and by progress events. While attached to a window it is
 * registered on the application's event bus. onProgress passes on only events whose record id
 * equals the id given to setContentId. State calls first set the type (0 upload, 1 download) on
 * both children, then forward the status to both. Tag, album, place and editing methods are empty
 * here so a subclass can supply them.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;

import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.events.hls.UploadRecordProgressEvent;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;
import ru.cyvavo.together.views.controls.ProgressControlsView;

public class RecordProgressInfoElement extends LinearLayout implements IRecordInfoElement {

    private TextView name;
    private ProgressInfoView progressView;
    private ProgressControlsView buttons;

    /**
     * -1 until setContentId is called; the same value is passed to the control buttons.
     */
    protected int cachedId = -1;
    private int progressType;

    public RecordProgressInfoElement(Context context){
        super(context);
        init();
    }
    public RecordProgressInfoElement(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public RecordProgressInfoElement(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from every constructor, so a subclass that overrides it replaces this layout and
     * these lookups entirely; the final call starts the bar at zero.
     */
    protected void init(){

        inflate(getContext(), R.layout.record_progress_info_block, this);
        setOrientation(VERTICAL);

        name = (TextView) findViewById(R.id.rec_name_not_editable);
        progressView = (ProgressInfoView)findViewById(R.id.progressInfoView);
        buttons = (ProgressControlsView)findViewById(R.id.rec_progress_buttons);

        setProgress(0);
    }

    public void setOnPreviewClickListener(OnEditActionsClickListener mButtonEvents) {
    }

    public void setContentId(int contentId) {
        cachedId = contentId;
        if (buttons != null) {
            buttons.setContentId(cachedId);
        }
    }
    public int getContentId(){
        return cachedId;
    }

    public void setTitle(String title){
        name.setText(title);
    }
    public String getTitle() {
        return name.getText().toString();
    }

    public void setEditable(Boolean isEditable) {
    }

    public void setTags(String tagsString){
        // do nothing
    }
    public void addTag(String tag){
        // do nothing
    }
    public void removeTag(String tag) {
        // do nothing
    }
    public ArrayList<String> getAllTags(){
        return null; // do nothing
    }

    public void setAlbums(String albumsString){
        // do nothing
    }
    public void addAlbum(String album){
        // do nothing
    }
    public void removeAlbum(String album){
        // do nothing
    }
    public ArrayList<ShortAlbumResponse> getAllAlbums(){
        return null; // do nothing
    }

    public void setGeoPoints(String geoString){
        // do nothing
    }
    public void addGeoPoint(String geoPoint){
        // do nothing
    }

    public void setDuration(int seconds) {
    }

    public void setProgress(int progress)
    {
        if (progressView != null){
            progressView.setProgress(progress);
        }
    }

    private void setProgressType(int type){

        progressType = type;
        if (buttons != null) {
            buttons.setProgressType(progressType);
        }
        if (progressView != null) {
            progressView.setProgressType(progressType);
        }
    }

    @Subscribe
    public void onProgress(UploadRecordProgressEvent event) {

        // Every registered instance receives every progress event, so this comparison is what ties
        // updates to one row.
        if (event.getRecordID() == cachedId) {
            setProgress(event.getProgresss());
        }
    }

    public void setProgressButtonsListener(ProgressControlsView.IProgressButtonsListener mProgressBtnsListener){
        if (buttons != null) {
            buttons.setProgressButtonsListener(mProgressBtnsListener);
        }
    }

    /**
     * Statuses 0 and 4 return before the type is set, so they also leave the icon and buttons on
     * their previous type.
     */
    public void setDownloadState(int status){

        // states 0 and 4 are ignored
        if (status == 0 || status == 4) return;

        // The type is applied before the status so both children show the download icon and
        // wording along with it.
        setProgressType(1);
        if (buttons != null) {
            buttons.setProgressState(status);
        }
        if (progressView != null){
            progressView.setProgressState(status);
        }
    }
    public void setUploadState(int status){

        // Same early return as setDownloadState, followed by the upload type 0.
        if (status == 0 || status == 4) return;

        setProgressType(0);
        if (buttons != null) {
            buttons.setProgressState(status);
        }
        if (progressView != null){
            progressView.setProgressState(status);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        try {
            // Guava's EventBus throws IllegalArgumentException when unregistering an object that
            // is not registered; in that case the progress reset below is skipped as well.
            TogetherApplication.getInstance().eventBus.unregister(this);

            setProgress(0);
        }
        catch(IllegalArgumentException ex){
            // already unregistered
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            // Registration lasts from attach to detach, so a row that is off the window gets no
            // progress events.
            TogetherApplication.getInstance().eventBus.register(this);
        }
        catch(IllegalArgumentException ex){
        }
    }
}
