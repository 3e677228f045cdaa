/*
 * Record details panel that swaps its parent's progress layout for an editable title, a progress
 * bar and three label buttons for tags, albums and places, each hidden while its text is empty. It
 * reuses the parent's constructors, which call the overridden init, so the parent's own child
 * views are never looked up and stay null. Tags and albums are kept both as lists and as joined
 * button labels, while places exist only as label text. Title editing is switched as a whole by
 * setEditable, which swaps the EditText and a read-only TextView.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.cyvavo.together.R;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;
import ru.cyvavo.together.utils.ArrayUtil;
import ru.cyvavo.together.views.controls.ContentInfoBtnView;

public class RecordInfoElement extends RecordProgressInfoElement {

    private EditText name;
    private TextView nameNotEditable;
    private ProgressBar progressBar;
    private ContentInfoBtnView tagsBtn, albumsBtn, geoBtn;
    /**
     * Field initializers here run after the parent constructor has already called init, so only
     * fields that init does not set may carry one; an initializer on name or the buttons would
     * wipe the views found there.
     */
    private Boolean isEditable = false;
    /**
     * Stays null until the first addTag; setTags changes only the label, so tags given that way
     * are not in this list.
     */
    private ArrayList<String> _tags;
    private ArrayList <ShortAlbumResponse> _albums = new ArrayList<ShortAlbumResponse>();

    public RecordInfoElement(Context context) {
        super(context);
    }

    public RecordInfoElement(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordInfoElement(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(){

        inflate(getContext(), R.layout.record_info_block, this);
        setOrientation(VERTICAL);

        name = (EditText) findViewById(R.id.rec_name);
        // The title starts locked and only becomes editable through setEditable(true).
        name.setCursorVisible(false);
        name.setEnabled(false);
        name.setFocusable(false);
        name.setFocusableInTouchMode(false);
        name.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Focus and cursor are taken on touch-down only in editable mode; returning false
                // lets the EditText run its normal touch handling as well.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isEditable) {
                        name.requestFocus();
                        name.setCursorVisible(true);
                    }
                }
                return false;
            }
        });
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Returning false keeps the default handling of the Done action after the keyboard
                // is hidden.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                }
                return false;
            }
        });

        nameNotEditable = (TextView) findViewById(R.id.rec_name_not_editable);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        tagsBtn =  (ContentInfoBtnView)findViewById(R.id.rec_tags);
        tagsBtn.setIcon(R.drawable.ic_tag_gray);
        tagsBtn.setVisibility(View.GONE);
        albumsBtn =  (ContentInfoBtnView)findViewById(R.id.rec_albums);
        albumsBtn.setIcon(R.drawable.ic_album_gray);
        albumsBtn.setVisibility(View.GONE);
        geoBtn =  (ContentInfoBtnView)findViewById(R.id.rec_geo);
        geoBtn.setIcon(R.drawable.ic_place_gray);
        geoBtn.setVisibility(View.GONE);
    }

    public void setTitle(String title){
        // Both views get the title so whichever one setEditable shows has the same text; getTitle
        // reads the EditText, so it returns any edits.
        name.setText(title);
        nameNotEditable.setText(title);
    }
    public String getTitle(){
        return name.getText().toString();
    }

    public void setEditable(Boolean isEditable){

        this.isEditable = isEditable;
        if (isEditable) {
            name.setVisibility(View.VISIBLE);
            nameNotEditable.setVisibility(View.GONE);

            name.setEnabled(true);
            name.setFocusable(true);
            name.setFocusableInTouchMode(true);
        }
        else {
            name.setEnabled(false);
            name.setFocusable(false);
            name.setFocusableInTouchMode(false);

            name.setVisibility(View.GONE);
            nameNotEditable.setVisibility(View.VISIBLE);
        }
    }

    public void setTags(String tagsString){
        setTagsLabel(tagsString);
    }
    public void addTag(String tag) {

        if (_tags == null) _tags = new ArrayList<String>();
        _tags.add(tag);
        setTagsLabel(ArrayUtil.arrayToString(_tags));
    }
    public void removeTag(String tag){

        if (_tags != null) {

            // Removes only the first equal entry, and the label is rebuilt even when nothing
            // matched.
            int ind = _tags.indexOf(tag);
            if (ind != -1) {
                _tags.remove(ind);
            }
            setTagsLabel(ArrayUtil.arrayToString(_tags));
        }
    }
    private void setTagsLabel(String newTags){
        tagsBtn.setLabel(newTags);
        if (newTags != null && !newTags.isEmpty()) {
            tagsBtn.setVisibility(View.VISIBLE);
        }
        else {
            tagsBtn.setVisibility(View.GONE);
        }
    }
    public ArrayList<String> getAllTags(){
        return _tags;
    }

    public void setAlbums(String albumsString){
        setAlbumsLabel(albumsString);
    }
    public void addAlbum(String album){

        if (_albums == null) _albums = new ArrayList<ShortAlbumResponse>();

        ShortAlbumResponse albRespn = new ShortAlbumResponse();
        albRespn.title = album;
        _albums.add(albRespn);

        setAlbumsLabel(ArrayUtil.albumsArrayToString(_albums));
    }
    public void removeAlbum(String album){

        // A null or empty title returns without touching the label; otherwise the first album
        // whose title equals it is removed.
        if (_albums == null || album == null || album.isEmpty()) return;

        int ind = -1;
        for(ShortAlbumResponse alb : _albums) {
            if (album.equals(alb.title)) {
                ind = _albums.indexOf(alb);
                break;
            }
        }
        if (ind != -1) {
            _albums.remove(ind);
        }
        setAlbumsLabel(ArrayUtil.albumsArrayToString(_albums));
    }
    private void setAlbumsLabel(String newAlbums){

        albumsBtn.setLabel(newAlbums);
        if (newAlbums != null && !newAlbums.isEmpty()) {
            albumsBtn.setVisibility(View.VISIBLE);
        }
        else {
            albumsBtn.setVisibility(View.GONE);
        }
    }
    public ArrayList<ShortAlbumResponse> getAllAlbums(){
        return _albums;
    }

    public void setGeoPoints(String geoString){
        setGeoButtonLabel(geoString);
    }
    public void addGeoPoint(String geoPoint){
        String currTags = geoBtn.getLabel();
        // Example: label "Moscow" plus "Kazan" becomes "Moscow, Kazan"; an empty label takes the
        // point with no separator.
        if (currTags.length() > 0) { currTags = currTags.concat(", "); }
        setGeoButtonLabel(currTags.concat(geoPoint));
    }
    private void setGeoButtonLabel(String newTags){
        geoBtn.setLabel(newTags);

        if (newTags != null && !newTags.isEmpty()) {
            geoBtn.setVisibility(View.VISIBLE);
        }
        else {
            geoBtn.setVisibility(View.GONE);
        }
    }

    public void setDuration(int seconds){
    }

    public void setProgress(int progress)
    {
        // Same bar handling as ProgressInfoView: a zero passes through 100 before settling. This
        // override also receives the parent's event-bus progress updates, because onProgress calls
        // setProgress.
        if (progress == 0) {
            progressBar.setProgress(100);
        }
        progressBar.setProgress(progress);
    }

    public void setOnPreviewClickListener(OnEditActionsClickListener mButtonEvents) {
    }

    public void hideKeyboard(){

        if (name != null) {

            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Uses the title field's window token to hide the keyboard opened for that field, then
            // hides the cursor to match the locked look.
            imm.hideSoftInputFromWindow(name.getWindowToken(), 0);

            name.setCursorVisible(false);
        }
    }
}
