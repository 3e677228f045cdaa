/*
 * Edits one stored video record. It loads the record's row from the app's content provider using
 * the "localId" intent extra and fills a content container with the title, albums, snapshot,
 * duration and location. Row buttons open trim, sticker, text and filter screens for a result, and
 * each returned file path goes into cuttedFilename, which later edits, saves and previews use in
 * place of the stored video path. Saves, deletes, snapshot uploads and album creation go to
 * getService().uploadData, and their outcomes come back as bus events that the @Subscribe handlers
 * accept only while the matching isWaitingFor flag is set. Leaving the screen runs hasAnyChanges,
 * which either asks whether to save or finishes the activity.
 */
package ru.cyvavo.together.views.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FilterQueryProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.eventbus.Subscribe;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.AddVideoEffectActivity;
import ru.cyvavo.together.ChooseSaveModeActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.SaveRecordActivity;
import ru.cyvavo.together.StickersActivity;
import ru.cyvavo.together.TextOverlayActivity;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.VideoEditorActivity;
import ru.cyvavo.together.commands.album.BaseAlbumContentChangeCommand;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.commands.data.TextData;
import ru.cyvavo.together.enums.SharingContentTypes;
import ru.cyvavo.together.events.locality.LocalityEvent;
import ru.cyvavo.together.events.manager.upload.record.CreateOrUpdateRecordEvent;
import ru.cyvavo.together.events.manager.upload.record.DeleteRecordEvent;
import ru.cyvavo.together.events.manager.upload.record.UploadPreviewEvent;
import ru.cyvavo.together.events.sharing.DownloadResultEvent;
import ru.cyvavo.together.events.sharing.UploadResultEvent;
import ru.cyvavo.together.manager.SharingTaskItem;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;
import ru.cyvavo.together.model.gson.record.ExtendedRecordGson;
import ru.cyvavo.together.utils.ConvertDataUtil;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.utils.FileUtils;
import ru.cyvavo.together.utils.bimap.BitmapUtils;
import ru.cyvavo.together.utils.location.GoogleLocationUtil;
import ru.cyvavo.together.views.adapters.SearchByCursorAdapter;
import ru.cyvavo.together.views.autocomplete.TogetherAutoCompleteView;
import ru.cyvavo.together.views.contentcontainer.IContentContainer;
import ru.cyvavo.together.views.contentcontainer.OnEditActionsClickListener;
import ru.cyvavo.together.views.contentcontainer.PhotoPreviewElement;
import ru.cyvavo.together.views.contentcontainer.RecordInfoElement;
import ru.cyvavo.together.views.controls.ActionsRowButton;
import ru.cyvavo.together.views.controls.BaseRowButton;
import ru.cyvavo.together.views.controls.GotoRowButton;
import ru.cyvavo.together.views.controls.PolicyRowButton;
import ru.cyvavo.together.views.controls.SaveToLibraryRowButton;

public class SaveRecordFragment extends BaseActivityFragment
{
    /**
     * Kept only so that closeKeyboard can find the focused view inside the scroll area after
     * onResume.
     */
    private View scrollView;
    /**
     * Used only by queryByVideoUrl to find the MediaStore video row whose DATA column equals a
     * file path. The "_id" of that row is passed to BitmapUtils.createThumb.
     */
    protected final Uri MEDIA_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    protected final String[] PROJECTION = {"_id", MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.TITLE,
            MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.DATE_TAKEN};

    /**
     * These views are resolved in init, which runs from onViewCreated, so they are null before the
     * view exists.
     */
    protected ActionsRowButton           actionsBtn;
    protected SaveToLibraryRowButton     saveToBtn;
    protected PolicyRowButton            savePolicyBtn;
    protected GotoRowButton              addFilterBtn;
    protected GotoRowButton              addTextBtn;
    protected GotoRowButton              addStickerBtn;
    protected View                       premiumBlock;
    /**
     * The record info element supplies the title, tags and albums that ensureTitle, hasAnyChanges
     * and saveRecord read. onDestroy sets this field to null.
     */
    protected IContentContainer contentBlock;
    protected TogetherAutoCompleteView   addAlbumBtn;


    /**
     * Dialog ids are passed to openDialog and matched in createDialog and getDialogTheme. They
     * share one switch with DialogUtil's ids, so two equal values would not compile.
     */
    private static final int DIALOG_NO_LOCAL_VIDEO_FILE = 3;
    private static final int DIALOG_NO_REMOTE_VIDEO_FILE = 4;


    /**
     * Item ids of the snapshot context menu, added in onCreateContextMenu and dispatched in
     * onContextItemSelected.
     */
    private static final int CHANGE_SNAPSHOT_FROM_VIDEO = 567;

    private static final int CHANGE_SNAPSHOT_FROM_LIBRARY = 765;
    /**
     * Request code of the image chooser started by askForSnapshotFromPhotoLibrary.
     * onActivityResult turns the picked image into the new snapshot.
     */
    protected static final int SELECT_PICTURE_REQUEST_CODE = 123;

    /**
     * Shared location helper that initLocation reads. onDestroy drops this reference.
     */
    private GoogleLocationUtil locationUtil = GoogleLocationUtil.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this call the fragment never receives onCreateOptionsMenu, onPrepareOptionsMenu
        // or onOptionsItemSelected.
        setHasOptionsMenu(true);
    }




    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_edit_record, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // init runs here and not in onCreateView because it calls getView().findViewById, and
        // getView() returns null until onCreateView has returned.
        init();
    }

    private void init()
    {
            Intent callIntent = getActivity().getIntent();
            // A missing extra reads as -1 and is stored as null, so initRecordData treats it as
            // fatal. For example, with no "localId" extra, localId becomes null and the activity
            // finishes.
            localId = callIntent.getIntExtra("localId", -1) == -1 ? null : callIntent.getIntExtra("localId", -1);

            TLog.d(this, "onCreate. localId=", localId);


            // Locks the hosting activity to portrait for as long as this screen is shown.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Starts without an edited file, so editors and saves use the record's stored video
            // until a result supplies a new path.
            cuttedFilename = null;

            // Resolve all views.
            scrollView = getView().findViewById(R.id.save_record_scroll_view);

            // previewClickListener serves both the snapshot action and trim, for the preview and
            // for actionsBtn.
            contentBlock = (IContentContainer) getView().findViewById(R.id.recording_content_block);
            contentBlock.setOnPreviewClickListener(previewClickListener);
            contentBlock.getVideoPreview().setEditable(true);
            contentBlock.getRecordInfo().setEditable(true);

            // Must run before initRecordData, because loading the stored albums calls addAlbum,
            // which adds tokens to addAlbumBtn.
            initMultiAlbumButton();

            actionsBtn = (ActionsRowButton) getView().findViewById(R.id.actionsButton);
            actionsBtn.setOnEditActionsListener(previewClickListener);

            savePolicyBtn = (PolicyRowButton) getView().findViewById(R.id.addToLibrarySwitcher);
            savePolicyBtn.setOnChangeListener(changeSaveModeListener);

            saveToBtn = (SaveToLibraryRowButton) getView().findViewById(R.id.saveToButton);
            saveToBtn.setOnChangeListener(onSaveToClickListener);

            premiumBlock = getView().findViewById(R.id.premium_block);
            addTextBtn = (GotoRowButton) getView().findViewById(R.id.addTextOverlayButton);
            addTextBtn.setOnChangeListener(addTextOverlayListener);
            addTextBtn.setOnClickListener(clickTextOverlayListener);

            addStickerBtn = (GotoRowButton) getView().findViewById(R.id.addStickerButton);
            addStickerBtn.setOnChangeListener(addStickerListener);
            addStickerBtn.setOnClickListener(clickStickerListener);

            addFilterBtn = (GotoRowButton) getView().findViewById(R.id.addVideoFilterButton);
            addFilterBtn.setOnChangeListener(addFilterChangeListener);
            addFilterBtn.setOnClickListener(addFilterClickListener);

            // Runs last because it fills the views resolved above. It may finish the activity.
            initRecordData();
    }

    /**
     * Called at the end of initRecordData, after the stored albums have been loaded, so later
     * token changes made by the user are what reach these callbacks.
     */
    private void applyTokenListeners()
    {
        addAlbumBtn.setTokenListener(new TokenCompleteTextView.TokenListener()
        {

            @Override
            public void onTokenAdded(Object o)
            {
                // A token is either a Cursor row picked from the suggestions or typed text. Both
                // go to addAlbum with false, which marks albumsChanged.
                if (o != null)
                    if (o instanceof Cursor)
                        addAlbum((Cursor) o, false);
                    else if (o instanceof CharSequence)
                        addAlbum((CharSequence) o, false);
            }

            @Override
            public void onTokenRemoved(Object o)
            {

            }

            @Override
            public void onTokenTitleAdded(CharSequence title)
            {

            }

            // Removal is matched by title only. removeAlbum drops that title from the record info
            // and marks albumsChanged.
            @Override
            public void onTokenTitleRemoved(CharSequence title)
            {
                removeAlbum(title);
            }
        });
    }


    private void initMultiTagButton()
    {
    }

    /**
     * Sets up the album token field. Its suggestions come from CONTENT_URI_BY_ALBUM, filtered by
     * the typed text and excluding albums already attached to the record.
     */
    private void initMultiAlbumButton()
    {
        addAlbumBtn = (TogetherAutoCompleteView) getView().findViewById(R.id.multi_album_tv);
        addAlbumBtn.allowCollapse(false);
        addAlbumBtn.setPrefix(getAppResources().getString(R.string.albumsLabel));
        addAlbumBtn.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        SearchByCursorAdapter searchAdapter = new SearchByCursorAdapter(getActivity(), 0, null,
                new String[]{"title", "total_count"}, null, 0, R.drawable.ic_album_gray, null);
        searchAdapter.setFilterQueryProvider(new FilterQueryProvider()
        {
            @Override
            public Cursor runQuery(CharSequence constraint)
            {
                String selection = null;
                String[] selectionArgs = null;
                String sortOrder = "album.title ASC";

                // With no typed text, selection stays null, so the query returns every album row,
                // sorted by title.
                if (constraint != null && constraint.length() != 0)
                {
                    String filteredAlbums = getSelectedAlbums();
                    // The text is wrapped in % and bound as an argument, which gives a substring
                    // LIKE match. For example, typing "trip" matches "Summer trip".
                    selectionArgs = new String[]{"%" + constraint.toString() + "%"};


                    // The attached titles are inlined into a NOT IN list, each one quoted by
                    // sqlEscapeString. For example, with attached albums A and B the selection
                    // becomes: title like ? and title NOT IN ('A','B').
                    if (filteredAlbums != null && !filteredAlbums.isEmpty())
                        selection = "title like ? and title NOT IN (" + filteredAlbums + ")";
                    else selection = "title like ?";
                }

                return getActivity().getContentResolver().query(Contract.CONTENT_URI_BY_ALBUM, null, selection, selectionArgs, sortOrder);
            }

            // Builds a comma-separated list of quoted titles of the albums already attached to the record.
            private String getSelectedAlbums()
            {
                // Returns null when the record has no albums. The first title gets a trailing
                // comma only when more titles follow, middle titles each add "title,", and the
                // last adds just its title. For example, X, Y and Z give 'X','Y','Z'.
                String in = null;

                ArrayList<ShortAlbumResponse> items = contentBlock.getRecordInfo().getAllAlbums();
                if (items != null && !items.isEmpty())
                {
                    for (int i = 0; i < items.size(); i++) {
                        String itemName = items.get(i).title;

                        if (itemName != null && !itemName.isEmpty())
                            if (i == 0)
                            {
                                in = DatabaseUtils.sqlEscapeString(itemName);
                                if (items.size() != 1)
                                    in += ",";
                            }
                            else if (i == (items.size() - 1))
                                in += DatabaseUtils.sqlEscapeString(itemName);
                            else in += (DatabaseUtils.sqlEscapeString(itemName) + ",");
                    }
                }
                return in;
            }
        });
        addAlbumBtn.setAdapter(searchAdapter);
    }

    //----------------------------------------------------------------------------------------------
    //
    //	LIFECYCLE
    //
    //----------------------------------------------------------------------------------------------
    private boolean canShare = false;

    /**
     * The share item is shown only when canShare is set. manageAbilityToShare sets that flag and
     * calls invalidateOptionsMenu so this method runs again.
     */
    @Override public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mi_share = menu.findItem(R.id.sr_menu_share);
        if (mi_share != null)
             mi_share.setVisible(canShare);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.save_record_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.sr_menu_share:
                onShare();
                return true;

            case R.id.sr_menu_delete:
                // The title is filled in first because createDialog shows currentRecord.title in
                // the delete confirmation. An untitled record therefore shows the generated date
                // title.
                ensureTitle();
                openDialog(DialogUtil.DIALOG_CONFIRM_DELETE_RECORD);
                return true;

            case R.id.sr_menu_save:
                onSave();
                return true;
        }

        // Items not handled here go to the superclass.
        return super.onOptionsItemSelected(item);
    }
    //----------------------------------------------------------------------------------------------
    //
    //	INITIALIZATION
    //
    //----------------------------------------------------------------------------------------------
    protected Integer localId = null;
    /**
     * Subscribes to the event bus before checking localId. On the finish path the subscription
     * stays in place until justQuit or onDestroy unsubscribes.
     */
    private void initRecordData()
    {
        subscribe();

        // init already maps -1 to null, but both values are checked.
        if (localId == null || localId == -1)
        {
            TLog.e(this, "Something strange and fatal. Can't init SaveRecordActivity");
            getActivity().finish();
            return;
        }


        // Can finish the activity and return with currentRecord still null, which is why the block
        // below checks for null.
        initExistingRecordData();

            // Do any changes in UI depends on video status.
            if (currentRecord != null)
            {
                // The preview gets the local video path and, when the record has stream URLs, the
                // hls address as well.
                contentBlock.getVideoPreview().setRecordUrl(FileUtils.getLocalVideoPath(currentRecord),
                        currentRecord.streamUrls == null ? null : currentRecord.streamUrls.hls);

                contentBlock.getVideoPreview().setRecordStatus(currentRecord.status);
                contentBlock.setContentId(currentRecord.localId);
            }

        applyTokenListeners();


    }


    //	Requests info from local DB and sets corresponding UI.
    private void initExistingRecordData() {
        // Needs exactly one row for localId. That row is copied into ContentValues and converted
        // into currentRecord, which every later step in this class reads.
        TLog.d(this, "Init existing record");
        ga.trackView("Appear to Edit record");

        // The policy row is hidden for existing records. In onSave the policy button adds to
        // needUploadAfterSave only while it is visible.
        savePolicyBtn.setVisibility(View.GONE);
        saveToBtn.setVisibility(View.VISIBLE);

        Uri recIdUri = ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, localId);
        Cursor c = getActivity().getContentResolver()
                .query(recIdUri, null, null, null, null);


        // Zero rows and several rows are both treated as fatal.
        if (c == null || c.getCount() != 1) {
            TLog.e(this, "Fatal. Can't init existing record");
            if (c != null) {
                c.close();
            }

            getActivity().finish();
            return;
        }


        //initialize currentRecord class
        c.moveToFirst();
        ContentValues cv = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, cv);
        c.close();
        currentRecord = ConvertDataUtil.convertRecordContentValues(cv);


        // Must come after currentRecord is set, because it reads the download and upload state of
        // the record.
        initSaveToButtonState();

        if (currentRecord.title != null) {
            contentBlock.getRecordInfo().setTitle(currentRecord.title);
        }

        Uri.Builder builder;


        // ALBUMS
        builder = android.net.Uri.parse(Contract.RECORD_CONTENT_URI.toString()).buildUpon();
        // Builds RECORD_CONTENT_URI/<localId>/albums. Each row goes to addAlbum with
        // initialization true, so it becomes a token without marking albumsChanged.
        builder.appendEncodedPath(String.valueOf(currentRecord.localId)).appendEncodedPath("albums");

        c = getActivity().getContentResolver().query(builder.build(), null, null, null, null);
        if (c != null) {
            int count = c.getCount();

            for (int i = 0; i < count; i++) {
                c.moveToPosition(i);
                addAlbum(c, true);
            }
            if (count == 0)
                c.close();
        }

        // Assign the current user's remote id to the record.
        if (model.auth.getUserRemoteId() != null)
            currentRecord.userMongoId = model.auth.getUserRemoteId();


        TLog.d(this, "Remote snapshot=" + currentRecord.snapshotUrl + " local snapshot="
                + currentRecord.snapshotLocalUrl
                + " localIsNULL=" + (currentRecord.snapshotLocalUrl == null));


        // Init video preview
        contentBlock.getVideoPreview().setScreen(currentRecord.snapshotUrl,
                currentRecord.snapshotLocalUrl);

        // The duration is rounded to a whole value for display. For example, 12.6 shows as 13.
        contentBlock.setDuration(Math.round(currentRecord.duration));

        // Uses the record's stored locality when it has one.
        initLocation();

        // Updates the share menu item and the premium block once the record and its file state are
        // known.
        manageAbilityToShare();
        managePremiumBlockVisibility();
    }

    /**
     * snapshotChanged and snapshotChangedBimap carry a new thumbnail into saveRecord's RecordData.
     * onUploadSnapshot clears the bitmap once the service reports the snapshot stored.
     */
    private Boolean snapshotChanged = false;
    private Bitmap snapshotChangedBimap = null;
    /**
     * A null newFilePath means the stored video. When time is 0 or less, the MediaStore thumbnail
     * of that file is used. Otherwise a frame near time milliseconds is decoded: 2500 becomes
     * 2,500,000 microseconds, and OPTION_CLOSEST_SYNC picks the nearest sync frame.
     */
    private void createSnapshotFromLocalVideoFile(String newFilePath, int time) {
        boolean availableOnDevice = FileUtils.checkLocalVideoFileExist(currentRecord);

        // Availability is checked on the stored record even when newFilePath names an edited file.
        if (!availableOnDevice) {
            openDialog(DIALOG_NO_LOCAL_VIDEO_FILE);
            return;
        }

        Bitmap screen = null;
        Cursor c = null;


        String videoFilePath = newFilePath == null ? FileUtils.getLocalVideoPath(currentRecord) : newFilePath;
        // Only the thumbnail case queries MediaStore. With a positive time, c stays null and the
        // retriever branch runs.
        if (time <= 0) {
            c = queryByVideoUrl(videoFilePath);
        }


        // A cursor with no matching row leaves screen null, and the method returns below without
        // uploading. A null cursor takes the frame-decoding branch, at time 0 in the thumbnail
        // case.
        if (c != null) {
            if (c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex(MediaStore.Video.Media._ID));
                screen = BitmapUtils.createThumb(getActivity().getContentResolver(), id);

            }
            c.close();
        } else {

            // The file is opened as a stream and its descriptor is handed to the retriever. The
            // stream is closed right after setDataSource, or in the catch block when that step
            // fails.
            MediaMetadataRetriever mm = new MediaMetadataRetriever();
            FileInputStream is = null;
            try {
                is = new FileInputStream(videoFilePath);
                mm.setDataSource(is.getFD());
                is.close();
            } catch (Throwable e) {
                if (is != null) try { is.close(); } catch (IOException ignored) { }
                TLog.e(this, "Can't setDataSource: (filename = "
                        + FileUtils.getLocalVideoPath(currentRecord) + ") "
                        + e.getMessage());
            }

            // milliseconds -> microseconds
            screen = mm.getFrameAtTime(time * MICROSEC_IN_MILISEC, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // release is declared to throw IOException, so it is wrapped. A failure is only
            // logged.
            try { mm.release(); } catch (java.io.IOException e) { TLog.e(this, "release failed: ", e.getMessage()); }
        }

        // The bitmap is stored before any upload, so saveRecord can still send it if no upload
        // event clears it.
        snapshotChangedBimap = screen;

        // With no frame or thumbnail, nothing is uploaded and the earlier snapshot stays on
        // screen.
        if (screen == null)
            return;

            // Without a service, the bitmap is kept but snapshotChanged and the wait flag are not
            // set.
            if (getService() != null) {
                // The flag is set before the request so that onUploadSnapshot accepts the reply.
                // The service call is made with the codes 1 and 6 and a RecordData that carries
                // the bitmap.
                isWaitingForSnapshotEvent = true;
                snapshotChanged = true;
                getService().uploadData(1, 6,
                        new RecordData(currentRecord.localId, currentRecord.mongoId, screen, true));

            }

    }

    /**
     * Exact match on the DATA column. A path that MediaStore has not indexed matches no row.
     */
    private Cursor queryByVideoUrl(String uri)
    {
            String selection = MediaStore.Video.Media.DATA + "=?";
            String[] selectionArgs = new String[] { uri };

            return getActivity().getContentResolver().query(
                    MEDIA_CONTENT_URI, PROJECTION, selection, selectionArgs, null);
    }

    /**
     * A stored locality is shown as it is. A location lookup happens only when the record's
     * localId is -1: a fresh fix is copied into coordinates (latitude first, then longitude) and
     * into locality. A stale fix waits for a LocalityEvent.
     */
    private void initLocation()
    {
        if (currentRecord.locality != null && !currentRecord.locality.isEmpty())
            contentBlock.getRecordInfo().setGeoPoints(currentRecord.locality);
        else if (currentRecord.localId == -1) {
            if (locationUtil.isLocalityFresh()) {
                currentRecord.coordinates = new ArrayList<Float>();
                currentRecord.coordinates.add((float) locationUtil.getLastLocation().getLatitude());
                currentRecord.coordinates.add((float) locationUtil.getLastLocation().getLongitude());
                currentRecord.locality = locationUtil.getLastLocality();
                contentBlock.getRecordInfo().setGeoPoints(locationUtil.getLastLocality());
            } else {
                // onLocalityChanged checks this flag and reruns initLocation once a locality event
                // without an error arrives.
                isWaitingForLocalityEvent = true;
            }
        }
    }


    /**
     * The device side is selected when the local video file exists, and the cloud side when
     * isUploaded is true. Progress is shown when downloadState or uploadState equals 3. Trimming
     * is enabled only with a local file.
     */
    private void initSaveToButtonState() {


        boolean availableOnDevice = FileUtils.checkLocalVideoFileExist(currentRecord);

        boolean availableOnDeviceInProgress = currentRecord.downloadState == 3;

        boolean availableInCloud = currentRecord.isUploaded();

        boolean availableInCloudInProgress = currentRecord.uploadState == 3;


        saveToBtn.setDeviceSelected(availableOnDevice);
        if (availableOnDeviceInProgress) {
            saveToBtn.setPhoneProgress();
        }
        contentBlock.getVideoPreview().setTrimable(availableOnDevice);
        actionsBtn.setTrimable(availableOnDevice);


        saveToBtn.setCloudSelected(availableInCloud);
        if (availableInCloudInProgress) {
            saveToBtn.setCloudProgress();
        }

    }

    /**
     * Sharing is allowed when status is not 0, or when the local file exists and mongoId is
     * non-empty. For example, status 0 with the file present but mongoId "" gives false. The
     * result also gates onShare.
     */
    private boolean manageAbilityToShare() {

        boolean availableOnDevice = FileUtils.checkFileExist(currentRecord.localVideoPath);
        boolean availableInCloud = currentRecord.status != 0;

        if ((availableOnDevice && currentRecord.mongoId != null && !currentRecord.mongoId.isEmpty()) || availableInCloud) {
            canShare = true;
            getActivity().invalidateOptionsMenu();
            return true;
        }

        canShare = false;
        getActivity().invalidateOptionsMenu();
        return false;
    }

    /**
     * Looks up every record-album link for this localId and asks each linked album to be
     * retranscoded. It runs after each editor result that produces a new file.
     */
    private final void runTranscodeForAlbums() {
        Cursor c = getFragmentActivity().getContentResolver().query(Contract.RECORD_ALBUM_CONTENT_URI,
                new String[] {
                    "_id",
                    "albumID"
                },
                "recordID=?",
                new String[]{String.valueOf(localId)}, null);
        // moveToFirst is false for an empty result, so a record in no album triggers nothing. A
        // row is skipped whenever app or app.composeController is null.
        if (c != null && c.moveToFirst()) {

            final int albumIdFieldIndex = c.getColumnIndex("albumID");

            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                if (app != null && app.composeController != null) {
                    final int albumId = c.getInt(albumIdFieldIndex);
                    runTranscodeForAlbum(albumId);
                }
            }

        }
        if (c != null)
            c.close();
    }


    /**
     * The parameter is the album's local id and shadows the record's localId field. The anonymous
     * command carries AlbumData with needRetranscode set, and retranscode is started at once.
     */
    private final void runTranscodeForAlbum(int localId) {
        AlbumData data = new AlbumData();
        data.setAlbumLocalId(localId);
        data.setNeedRetranscode(true);

        final BaseAlbumContentChangeCommand cmd = new BaseAlbumContentChangeCommand(data, null)
        {
            @Override
            public int getCommandActionType() {
                return 0;
            }
        };
        cmd.retranscode();
    }



    /**
     * The premium block is shown only when the local video file exists and the device runs API 18
     * (JELLY_BEAN_MR2) or later. Otherwise it is hidden.
     */
    private void managePremiumBlockVisibility()
    {
        boolean availableOnDevice = FileUtils.checkLocalVideoFileExist(currentRecord);

        if (premiumBlock != null)
            if (!availableOnDevice || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                premiumBlock.setVisibility(View.GONE);
            else  premiumBlock.setVisibility(View.VISIBLE);

    }

    //----------------------------------------------------------------------------------------------
    //
    //	SERVICE LISTENERS
    //
    //----------------------------------------------------------------------------------------------

    private boolean  isWaitingForSnapshotEvent;
    /**
     * Each wait flag is set just before a request and cleared by the first accepted event, so
     * events that arrive while no request is pending are ignored.
     */
    private boolean  isWaitingForLocalityEvent;

    /**
     * An error return leaves isWaitingForLocalityEvent set, so a later successful event still
     * fills in the location.
     */
    @Subscribe
    public void onLocalityChanged(LocalityEvent event) {
        if (event != null && event.getErrorCode() != 0) {
            //cannot obtain actual location
            return;
        }

        if (isWaitingForLocalityEvent)
        {
            isWaitingForLocalityEvent = false;
            initLocation();
        }
    }


    /**
     * Only the first event after a snapshot request is handled, and the flag is cleared even when
     * the upload did not complete. On success the remote and local snapshot URLs replace the old
     * ones.
     */
    @Subscribe
    public void onUploadSnapshot(UploadPreviewEvent event) {

        if (!isWaitingForSnapshotEvent)
            return;

        TLog.d(this, "On Upload Snapshot event");
        isWaitingForSnapshotEvent = false;

        if (event.getIsCompleted()) {
            TLog.d(this, "Local snapshot saved successfully ");
            RecordData recdata = (RecordData) event.getInternalData();

            if (currentRecord != null && recdata != null) {
                snapshotChanged = true;

                if (recdata.getInternalRecord() != null)
                    currentRecord.snapshotUrl = recdata.getInternalRecord().snapshotUrl;

                currentRecord.snapshotLocalUrl = recdata.getLocalSnapshotUrl();

                // With the bitmap cleared, saveRecord sends the stored snapshotLocalUrl instead of
                // the image.
                snapshotChangedBimap = null;    // reset Bitmap

                /* Update content container with new thumnbail */
                contentBlock.getVideoPreview().setScreen(currentRecord.snapshotUrl,
                        currentRecord.snapshotLocalUrl);

            }
        }
    }




    //----------------------------------------------------------------------------------------------
    //
    //	ACTIONS
    //
    //----------------------------------------------------------------------------------------------

    private void onSave()
    {
        // The title is settled first because saveRecord sends currentRecord and
        // onRecordCreateCompleted matches the result by title.
        ensureTitle();

        // Commits album text that is still being typed, so getAllAlbums includes it when
        // saveRecord reads the albums.
        addAlbumBtn.performCompletion();

        // The wait dialog stays open until justQuit calls closeDialog.
        openDialog(DialogUtil.DIALOG_WAIT);

        // Combined with OR, so a true value set earlier by uploadRecord or a save-prompt path is
        // never dropped.
        needUploadAfterSave = needUploadAfterSave
                || (savePolicyBtn.getVisibility() == View.VISIBLE && (savePolicyBtn.getCondition() == 3 || savePolicyBtn.getCondition() == 1));

        // With an edited file present, the record's video path is replaced and sourceChangedTime
        // is set to the current time in milliseconds.
        if (cuttedFilename != null && !cuttedFilename.isEmpty()) {

            // When downloadState equals 4 and the record has a local id, an upload is forced, and
            // the stored row's downloadState is reset to 0 and its localDeviceVideoPath is
            // cleared.
            if (currentRecord.downloadState == 4) {
                needUploadAfterSave = true;
                if (currentRecord.localId != -1) {
                    ContentValues cv = new ContentValues();
                    cv.put("downloadState", 0);
                    cv.putNull("localDeviceVideoPath");

                    getActivity().getContentResolver().update(
                            Contract.RECORD_CONTENT_URI, cv, "recordID=?",
                            new String[]{String.valueOf(currentRecord.localId)});

                }
            }

            currentRecord.localVideoPath = cuttedFilename;

            currentRecord.sourceChangedTime = Calendar.getInstance().getTimeInMillis();

            // After an edit, a configured save policy of 3 or 1 also turns the upload on.
            needUploadAfterSave = needUploadAfterSave
                    || model.config.getSavePolicy() == 3
                    || model.config.getSavePolicy() == 1;
        }

        // This flag makes onRecordCreateCompleted close the screen once the save result matches
        // this record.
        gonnaSaveAndFinish = true;
        saveRecord();

    }

    // Build default title for record if title is empty.
    private void ensureTitle()
    {
        // An empty title is replaced with the creation time formatted as "yyyy-MM-dd kk:mm:ss", or
        // with the current time when created is 0. A non-empty field is copied into
        // currentRecord.title.
        if  (contentBlock != null)
            if (contentBlock.getRecordInfo().getTitle() == null || contentBlock.getRecordInfo().getTitle().isEmpty())
            {
                currentRecord.title = DateFormat.format("yyyy-MM-dd kk:mm:ss", currentRecord.created == 0 ? Calendar.getInstance().getTime() : new Date((long) currentRecord.created)).toString();
                contentBlock.getRecordInfo().setTitle(currentRecord.title);
            }
            else currentRecord.title = contentBlock.getRecordInfo().getTitle();
    }

    /**
     * Share ability is checked again at tap time, and the title is filled in so that the
     * SharingTaskItem carries one.
     */
    private void onShare() {
        if (manageAbilityToShare()) {
            ensureTitle();
            app.sharingController.share(
                    getActivity(),
                    new SharingTaskItem(SharingContentTypes.SINGLE_RECORD, currentRecord.localId,
                            currentRecord.mongoId, currentRecord.title));

        }
    }

    /**
     * Hides the keyboard and sends one RecordData holding the record, tags, albums, snapshot flag,
     * bitmap, local snapshot URL and upload flag. Without a service nothing is sent and no
     * completion event is awaited.
     */
    protected void saveRecord()
    {

        TLog.d(this, "Save record properties...");

        ((RecordInfoElement) contentBlock.getRecordInfo()).hideKeyboard();

        // Only a record whose localId is below zero makes the ga.video_created() call.
        if (currentRecord.localId < 0) {
            ga.video_created();
        }

        if (getService() != null) {
            // The flag is set before the request so that the create-or-update event is accepted.
            isWaitingForCreationEvent = true;
            getService().uploadData(1, 3,
                                    new RecordData(currentRecord.localId, currentRecord,
                                            contentBlock.getRecordInfo().getAllTags(),
                                            contentBlock.getRecordInfo().getAllAlbums(),
                                            snapshotChanged,
                                            snapshotChangedBimap,
                                            currentRecord.snapshotLocalUrl,
                                            needUploadAfterSave));

        }
    }


    /**
     * A title counts as changed only when the field is non-empty and differs from the stored
     * title. For example, stored "Trip" with an empty field is not a change.
     */
    public boolean hasAnyChanges()
    {
        boolean addPropertiesChanged = currentRecord != null && contentBlock.getRecordInfo().getTitle() != null && !contentBlock.getRecordInfo().getTitle().isEmpty() && !contentBlock.getRecordInfo().getTitle().equals(currentRecord.title);   // title

        return (cuttedFilename != null && !cuttedFilename.isEmpty()) || hasUnsavedText || snapshotChanged || albumsChanged || addPropertiesChanged;
    }

    @Override
    public void onBackPressed()
    {
        // Unsaved changes open the save prompt, whose buttons either save or discard. Otherwise
        // the screen closes directly.
        if (hasAnyChanges())
            openDialog(DialogUtil.DIALOG_SAVE_PROCESSED);
        else justQuit();
    }

    /**
     * Hides the keyboard, clears pending text-overlay data, drops the bus subscription, closes any
     * dialog and finishes the activity, in that order.
     */
    private void justQuit()
    {
        // Hide keyboard for sure
        if (contentBlock != null && contentBlock.getRecordInfo() != null)
            ((RecordInfoElement) contentBlock.getRecordInfo()).hideKeyboard();

        // Text added by the overlay screen but never saved is discarded through the service: code
        // 17 and 2 with TextData for this localId and "record".
        if ( hasUnsavedText && getService() != null) //need to clear text overlay service data
            getService().uploadData(17, 2, new TextData( localId,  "record"));

        // Unsubscribing before finish stops further events from reaching this fragment while it is
        // being torn down.
        unsubscribe();
        closeDialog();
        getActivity().finish();
    }


    private boolean gonnaSaveAndFinish;
    // Event processing:
    private boolean isWaitingForCreationEvent;
    private boolean isWaitingForDeleteEvent;
    /**
     * The result is accepted as this record's when the title matches, the record id matches, or
     * TextUtils.equals finds the mongoIds equal. Two null mongoIds count as equal. A matched
     * result during a save clears hasUnsavedText, so justQuit does not discard the saved text.
     */
    @Subscribe
    public void onRecordCreateCompleted(CreateOrUpdateRecordEvent event) {
        if (isWaitingForCreationEvent)
        {
            TLog.d(this, "On Record create complete");
            isWaitingForCreationEvent = false;

            if (event.getInternalData() != null && ((RecordData)(event.getInternalData())).getInternalRecord() != null
                    && ((currentRecord.title != null && currentRecord.title.equals(((RecordData) event.getInternalData()).getInternalRecord().title)) ||
                    ((RecordData) (event.getInternalData())).getRecordId() == currentRecord.localId ||
                    TextUtils.equals(((RecordData) (event.getInternalData())).getInternalRecord().mongoId, currentRecord.mongoId))) {
                if (gonnaSaveAndFinish) {
                    hasUnsavedText = false;
                    justQuit();
                }
            }
            else {
                // A result for another record has already cleared the flag, so a later matching
                // result is ignored.
                TLog.i(this, "Got previoius record result. Skip it.");
            }
        }
    }

    @Subscribe
    public void onRecordDeleted(DeleteRecordEvent event) {
        // Any delete event that arrives after the confirmation closes the screen. No id is
        // compared.
        if (isWaitingForDeleteEvent)
        {
            isWaitingForDeleteEvent = false;
            justQuit();
        }
    }


    /**
     * Events for other records are dropped. The rest is posted to the UI thread because it opens
     * dialogs and updates views.
     */
    @Subscribe
    public void onUploadResult(UploadResultEvent event)
    {
        if (event == null || currentRecord == null || event.getLocalId() != currentRecord.localId)
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (currentRecord.localId != -1) {

                    // uploadState, status and processed are re-read from the database row. An
                    // empty processed value becomes 0, and a value that fails to parse leaves the
                    // previous value in place.
                    Cursor c = getActivity().getContentResolver().query(
                            ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, currentRecord.localId),
                            null, null, null, null);

                    if (c != null) {
                        if (c.moveToFirst()) {


                            currentRecord.uploadState = c.getInt(c.getColumnIndex("uploadState"));
                            currentRecord.status = c.getInt(c.getColumnIndex("status"));
                            String timestampProcessed = c.getString(c.getColumnIndex("processed"));
                            try {
                                currentRecord.processed = timestampProcessed != null && !timestampProcessed.isEmpty() ? ConvertDataUtil.sqlLiteDateFormat.parse(timestampProcessed).getTime() : 0;
                            } catch (ParseException e) {
                                TLog.e(this, "Can't parse timestamp");
                            }
                        }
                        c.close();
                    }

                }

                // Any result other than 33 caches the event's message id and opens the upload
                // error dialog.
                if (event.getResult() != 33) {
                    cachedUploadErrorResourceId = event.getErrorMessageId();
                    openDialog(DIALOG_UPLOAD_ERROR);
                }

                // Refreshes the buttons and the share item from the state just read back.
                initSaveToButtonState();
                manageAbilityToShare();
            };
        });
    }

    /**
     * Same record filter and UI-thread posting as onUploadResult. Here only downloadState and
     * localDeviceVideoPath are re-read.
     */
    @Subscribe
    public void onDownloadResult(DownloadResultEvent event)
    {
        if (event == null || currentRecord == null || event.getLocalId() != currentRecord.localId)
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (currentRecord.localId != -1) {

                    Cursor c = getActivity().getContentResolver().query(
                            ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, currentRecord.localId),
                            null, null, null, null);

                    if (c != null) {
                        if (c.moveToFirst()) {


                            currentRecord.downloadState = c.getInt(c.getColumnIndex("downloadState"));
                            currentRecord.localDeviceVideoPath = c.getString(c.getColumnIndex("localDeviceVideoPath"));
                        }
                        c.close();
                    }

                }


                // Result 33 hands the downloaded file to the media scanner. Any other result shows
                // the download error.
                if (event.getResult() != 33) {
                    openDialog(DIALOG_DOWNLOAD_ERROR);
                } else {
                    insertFileToGallery();
                }
                initSaveToButtonState();
                managePremiumBlockVisibility();
            };
        });
    }


    /**
     * scanFile adds the downloaded file to MediaStore so gallery apps list it. The completion
     * callback does nothing.
     */
    private final void insertFileToGallery() {
        if (currentRecord == null || currentRecord.localDeviceVideoPath == null)
            return;

        MediaScannerConnection.scanFile(getFragmentActivity(), new String[] {currentRecord.localDeviceVideoPath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(final String path, final Uri uri) {
                        return;
                    }
                });

    }




    //**************************************************************************
    //
    //	ACTIVITY ACTIONS
    //
    //**************************************************************************

    private void goToStickers()
    {

        // Stickers are checked out through the download manager before the sticker screen opens.
        TogetherApplication.getInstance().downloadManager.checkoutStickers();

        TLog.d(this, "Go Stickers activity");

        Intent i = new Intent(getActivity(), StickersActivity.class);
        i.putExtra("localId", currentRecord.localId);
        // The edited file is used when one exists, so a new edit builds on the earlier ones.
        i.putExtra("contentSource",
                (cuttedFilename == null ? FileUtils.getLocalVideoPath(currentRecord) : cuttedFilename));
        // The duration is multiplied by 1E06 and truncated to int. For example, 12.5 becomes
        // 12500000.
        i.putExtra("contentDuration", (int) (currentRecord.duration *  1E06F));
        // Started through the activity with request code 8791. onActivityResult reads
        // "contentDest" for this code.
        ActivityCompat.startActivityForResult(getActivity(), i, 8791, getActivityOptions().toBundle());
    }

    private void goToTextOverlay()
    {
        TLog.d(this, "Go Text Overlay activity");

        Intent i = new Intent(getActivity(), TextOverlayActivity.class);
        i.putExtra("localId", currentRecord.localId);
        i.putExtra("contentType", "record");
        i.putExtra("contentDuration", (int) (currentRecord.duration * 1E06F));
        i.putExtra("contentSource", cuttedFilename == null ? FileUtils.getLocalVideoPath(currentRecord) :  cuttedFilename);
        // Request code 674. The result must carry "contentDestination".
        ActivityCompat.startActivityForResult(getActivity(), i, 674, getActivityOptions().toBundle());
    }

    private void goToVideoFilters()
    {
        TLog.d(this, "Go To Video Filters activity");

        Intent i = new Intent(getActivity(), AddVideoEffectActivity.class);
        i.putExtra("localId", currentRecord.localId);
        i.putExtra("contentType", "record");
        i.putExtra("contentDuration", (int) (currentRecord.duration *  1E06F));
        i.putExtra("contentSource", (cuttedFilename == null ?  FileUtils.getLocalVideoPath(currentRecord) :  cuttedFilename));

        // Request code 678. A result with "contentDestination" replaces cuttedFilename and
        // rebuilds the preview.
        ActivityCompat.startActivityForResult(getActivity(), i, 678, getActivityOptions().toBundle());
    }

    /**
     * Builds a shared-element transition from the photo preview's snapshot view, using the
     * transition_image name.
     */
    private final ActivityOptionsCompat getActivityOptions()
    {
        String viewTransition = getAppResources().getString(R.string.transition_image);
        return ActivityOptionsCompat.makeSceneTransitionAnimation(getFragmentActivity(), ((PhotoPreviewElement) contentBlock.getPhotoPreview()).getSnapshotView(), viewTransition);
    }


    /**
     * The editor always gets the stored video path, not cuttedFilename. It is started through the
     * fragment with request code 531.
     */
    private void goVideoEditActivity() {
        TLog.d(this, "Go Video Edit activity");
        Intent intent = new Intent(getActivity(), VideoEditorActivity.class);
        intent.putExtra("title", currentRecord.title);
        intent.putExtra("localId", currentRecord.localId);
        intent.putExtra("url", FileUtils.getLocalVideoPath(currentRecord));
        startActivityForResult(intent, 531);
    }

/**
 * Each request code matches one screen started from this class, except 535, which is passed on to
 * the location helper.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {


            case 535:
                GoogleLocationUtil.getInstance().onActivityResult(requestCode, resultCode, data);
                break;

            case 531:
                if (data != null) {
                    // A non-zero "snapshot_position" is taken as milliseconds into the stored
                    // video. For example, 3000 decodes the sync frame nearest 3,000,000
                    // microseconds.
                    int snapshotPosition = data.getIntExtra("snapshot_position", 0);
                    if (snapshotPosition != 0) {
                        createSnapshotFromLocalVideoFile(null, snapshotPosition);
                    }
                }


                // Any non-cancelled result takes the new file name and duration. The duration
                // falls back to 0 when the extra is absent.
                if (resultCode != Activity.RESULT_CANCELED) {
                    cuttedFilename = data.getStringExtra(VideoEditorActivity.INTENT_NEW_FILE_NAME);
                    currentRecord.duration = data.getIntExtra(VideoEditorActivity.INTENT_NEW_DURATION, 0);
                    contentBlock.setDuration(Math.round(currentRecord.duration));

                    // Each edit that produces a new file clears the cloud selection, and rechecks
                    // sharing and album transcoding.
                    saveToBtn.setCloudSelected(false);
                    manageAbilityToShare();
                    runTranscodeForAlbums();
                }
                break;


            case 731:
                if (resultCode != Activity.RESULT_CANCELED) {
                    // The chosen mode falls back to the button's current condition when the extra
                    // is absent.
                    int condition = data.getIntExtra("selectedOption",
                            savePolicyBtn.getCondition());

                    savePolicyBtn.setCondition(condition);
                }
                break;

            case SELECT_PICTURE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {

                    Uri selectedImageUri = data.getData();
                    try {
                        // The picked image is reduced to a thumbnail. On IOException the stack
                        // trace is printed.
                        snapshotChangedBimap = BitmapUtils.getThumbnail(selectedImageUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (snapshotChangedBimap != null) {
                        if (getService() != null) {
                            // Same order as in createSnapshotFromLocalVideoFile: flags first, then
                            // the service call with 1 and 6.
                            snapshotChanged = true;
                            isWaitingForSnapshotEvent = true;
                            getService().uploadData(1, 6,
                                    new RecordData(currentRecord.localId, currentRecord.mongoId, snapshotChangedBimap, true));
                        }
                    }
                }
                break;


            case 8791:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Note the key "contentDest", unlike "contentDestination" used by the text and
                    // filter results.
                    cuttedFilename = data.getStringExtra("contentDest");
                    saveToBtn.setCloudSelected(false);
                    // Regenerates the preview snapshot from the new file through its MediaStore
                    // thumbnail.
                    reloadVideoPreview();
                    manageAbilityToShare();
                    runTranscodeForAlbums();
                }
                break;


            case 674:
                if (resultCode == Activity.RESULT_OK &&  data !=  null && data.hasExtra("contentDestination")) {
                    // hasUnsavedText makes a later discard clear the overlay data. No preview
                    // reload happens here, unlike the sticker and filter results.
                    cuttedFilename = data.getStringExtra("contentDestination");
                    hasUnsavedText = true;

                    saveToBtn.setCloudSelected(false);
                    manageAbilityToShare();
                    runTranscodeForAlbums();
                }
                break;


            case 678:
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("contentDestination")) {
                    cuttedFilename = data.getStringExtra("contentDestination");

                    saveToBtn.setCloudSelected(false);
                    reloadVideoPreview();
                    manageAbilityToShare();
                    runTranscodeForAlbums();
                }
                break;
        }
    }


    /**
     * Set by a text-overlay result and cleared only when a save result for this record arrives.
     */
    private boolean hasUnsavedText;


    private boolean albumsChanged;	//here we store if albums were changed since the moment activity was created


    /**
     * Marks the albums as changed whenever the title is non-null, even if it was not attached.
     */
    private void removeAlbum(CharSequence title) {
        if (title != null) {
            albumsChanged = true;
            contentBlock.getRecordInfo().removeAlbum(title.toString());
        }
        return;

    }

    /**
     * Albums are de-duplicated by title. During initialization the row becomes a token, provided
     * the title is non-null. A user add marks albumsChanged instead. Then the album is looked up
     * for the current user, and when no row exists a create request (2, 1) is sent.
     */
    private void addAlbum(Cursor albumCursor, boolean initialization) {
        if (albumCursor != null && !albumCursor.isClosed()) {

            ContentValues albumCv = new ContentValues();
            // Copies only the cursor's current row, so the caller must already have moved the
            // cursor to the intended album.
            DatabaseUtils.cursorRowToContentValues(albumCursor, albumCv);
            String albumTitle = albumCv.getAsString("title");

            boolean add = true;
            if (contentBlock.getRecordInfo().getAllAlbums() != null)
                for (int i = 0; i < contentBlock.getRecordInfo().getAllAlbums().size(); i++)
                    if (contentBlock.getRecordInfo().getAllAlbums().get(i) != null && contentBlock.getRecordInfo().getAllAlbums().get(i).title != null && contentBlock.getRecordInfo().getAllAlbums().get(i).title.equals(albumTitle)) {
                        add = false;
                        break;
                    }

            if (add) {
                if (initialization) {
                    if (albumTitle != null)
                        addAlbumBtn.addObject(albumCursor, albumTitle);
                } else {
                    albumsChanged = true;
                }

                contentBlock.getRecordInfo().addAlbum(albumTitle);

                Cursor c = getActivity().getContentResolver().query(
                        Contract.ALBUM_CONTENT_URI,
                        new String[]{"albumID as _id",
                                "title"},
                        "title=? and userID=?",
                        new String[]{albumTitle, String.valueOf(model.auth.getUserLocalId())}, null);

                if (c != null) {
                    // Creation needs both an empty lookup and a bound service. Without a service
                    // the title stays only in the record info.
                    if (c.getCount() == 0) {
                        //No such album
                        //Create it

                        // init Album
                        if (getService() != null) {
                            getService().uploadData(2, 1, new AlbumData(albumTitle));
                        }
                    }

                    c.close();
                }

            }
        }

    }

    /**
     * Handles typed album text. Unlike the cursor overload, it sends no create request. It does
     * nothing when getAllAlbums returns null, and returns early on a title already present.
     */
    private void addAlbum(CharSequence tagTitle, boolean initially) {
        if (tagTitle != null && contentBlock.getRecordInfo().getAllAlbums() != null)
        {
            ArrayList<ShortAlbumResponse> list = contentBlock.getRecordInfo().getAllAlbums();
            for (ShortAlbumResponse response: list)
                if (response.title.equals(tagTitle.toString()))
                    return;

            if (!initially) {
                albumsChanged = true;
            }

            contentBlock.getRecordInfo().addAlbum(tagTitle.toString());
        }
    }


    /**
     * Uses the thumbnail path of createSnapshotFromLocalVideoFile on the edited file. If that file
     * has no MediaStore row, no new snapshot is made.
     */
    private final void reloadVideoPreview() {
        createSnapshotFromLocalVideoFile(cuttedFilename, 0);
    }






    /** Dialogs section. */
    // Dialogs params related to the same concept.
    private static final int DIALOG_DOWNLOAD_WILL_BE_LATER = 6;
    /**
     * Message-only dialogs for upload and download progress. getDialogTheme gives them the info
     * theme.
     */
    private static final int DIALOG_UPLOAD_WILL_BE_LATER = 5;
    private static final int DIALOG_START_UPLOAD = 7;
    private static final int DIALOG_START_DOWNLOAD = 8;

    private static final int DIALOG_UPLOAD_ERROR = 9;
    private static final int DIALOG_DOWNLOAD_ERROR = 10;

    /**
     * Multiplier that turns milliseconds into the microseconds getFrameAtTime expects.
     */
    private static final long MICROSEC_IN_MILISEC = 1000L;


    /**
     * Set by onUploadResult right before DIALOG_UPLOAD_ERROR opens. While it is 0, createDialog
     * returns null for that id.
     */
    private int cachedUploadErrorResourceId = 0;

    /**
     * Known ids map to a message resource. The delete and save prompts use dialogOnClickListener.
     * Any other id is passed to the superclass.
     */
    @Override
    protected MaterialDialog createDialog(int id) {
        MaterialDialog dialog = null;
        switch (id) {
            case DIALOG_UPLOAD_WILL_BE_LATER:
                dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(id), id,
                        R.string.message_upload_will_be_later, null, 0, 0, null);
                break;
            case DIALOG_DOWNLOAD_WILL_BE_LATER:
                dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(id), id,
                        R.string.message_download_will_be_later, null, 0, 0, null);
                break;
            case DIALOG_START_DOWNLOAD:
                dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(id), id,
                        R.string.message_begin_download, null, 0, 0, null);
                break;
            case DIALOG_START_UPLOAD:
                dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(id), id,
                        R.string.message_begin_upload, null, 0, 0, null);
                break;
            case DIALOG_UPLOAD_ERROR:
                if (cachedUploadErrorResourceId != 0)
                    dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(id), id,
                            cachedUploadErrorResourceId, null, 0, 0, null);
                break;
            case DIALOG_DOWNLOAD_ERROR:
                dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(id), id,
                        R.string.message_downloading_problem, null, 0, 0, null);
                break;
            case DIALOG_NO_LOCAL_VIDEO_FILE:
                dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(id), id,
                        R.string.message_no_video_source, null, 0, 0, null);
                break;
            case DIALOG_NO_REMOTE_VIDEO_FILE:
                dialog = DialogUtil.buildDialog(getActivity(), getDialogTheme(id), id,
                        R.string.message_no_video_in_the_cloud, null, 0, 0, null);
                break;
            case DialogUtil.DIALOG_CONFIRM_DELETE_RECORD:
                // The delete confirmation shows currentRecord.title, which ensureTitle fills in
                // before this dialog opens.
                dialog = DialogUtil.dialog(getActivity(), getDialogTheme(id), id,
                        0, currentRecord.title, dialogOnClickListener);
                break;
            case DialogUtil.DIALOG_SAVE_PROCESSED:
                dialog = DialogUtil.dialog(getActivity(), getDialogTheme(id), id,
                        0, null, dialogOnClickListener);
                break;

            default:
                dialog = super.createDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Progress and "later" dialogs get the info theme, and the error dialogs and both prompts get
     * the error theme. Any other id takes the superclass theme.
     */
    @Override
    protected String getDialogTheme(int id)
    {
        String theme;
        switch (id) {
            case DIALOG_UPLOAD_WILL_BE_LATER:
            case DIALOG_DOWNLOAD_WILL_BE_LATER:
            case DIALOG_START_DOWNLOAD:
            case DIALOG_START_UPLOAD:
                theme = "DialogLightInfo";
                break;
            case DIALOG_UPLOAD_ERROR:
            case DIALOG_DOWNLOAD_ERROR:
            case DIALOG_NO_LOCAL_VIDEO_FILE:
            case DIALOG_NO_REMOTE_VIDEO_FILE:
            case DialogUtil.DIALOG_CONFIRM_DELETE_RECORD:
            case DialogUtil.DIALOG_SAVE_PROCESSED:
                theme = "DialogLightError";
                break;
            default:
                theme = super.getDialogTheme(id);
        }

        return theme;
    }

    /**
     * onDestroy clears DialogUtil.currentButtonsCallback when it still points here, since a static
     * reference would keep this fragment reachable.
     */
    private DialogUtil.TogetherDialogCallback dialogOnClickListener = new DialogUtil.TogetherDialogCallback() {
        @Override
        public void onPositive(MaterialDialog dialog, int id) {
            closeDialog();

            switch (id) {
                case DialogUtil.DIALOG_CONFIRM_DELETE_RECORD:
                    // With no record or service the confirmation just closes, and no delete event
                    // is awaited.
                    if (currentRecord == null || getService() == null)
                        return;

                    // The flag is set before the request (1, 4) so that onRecordDeleted closes the
                    // screen.
                    isWaitingForDeleteEvent = true;
                    getService().uploadData(1, 4,
                            new RecordData(currentRecord.localId, currentRecord.mongoId,
                                    currentRecord.localVideoPath,
                                    false));
                    break;
                case DialogUtil.DIALOG_SAVE_PROCESSED:
                    // Saving from the prompt goes through onSave, so the screen closes once the
                    // result arrives.
                    onSave();
                    break;
            }
        }

        @Override
        public void onNegative(MaterialDialog dialog, int id) {
            closeDialog();
            switch (id) {
                case DialogUtil.DIALOG_SAVE_PROCESSED:
                    // Discarding closes the screen without saving, and still clears any unsaved
                    // text-overlay data.
                    justQuit();
                    break;
            }
        }
    };

    /**
     * A SWITCH with data 2 starts a download and 1 starts an upload. Other values are ignored.
     */
    private BaseRowButton.OnChangeListener onSaveToClickListener = new BaseRowButton.OnChangeListener() {
        @Override
        public void onChange(BaseRowButton.ChangeTypes actionType, Object data) {
            switch (actionType) {
                case SWITCH :
                    int where = (Integer) data;
                    if (where == 2)
                        downloadRecord();
                    else if (where == 1)
                        uploadRecord();
            }
        }
    };

    /**
     * Opens the mode chooser with the current option. The result returns under request code 731
     * and sets the button's condition.
     */
    private BaseRowButton.OnChangeListener changeSaveModeListener = new BaseRowButton.OnChangeListener() {
        @Override
        public void onChange(BaseRowButton.ChangeTypes actionType, Object data) {
            switch (actionType) {
                case SWITCH :
                    Intent i = new Intent(getActivity(), ChooseSaveModeActivity.class);
                    i.putExtra("selectedOption", (Integer) data);
                    startActivityForResult(i, 731);
            }
        }
    };

    /**
     * The text-overlay row opens the same screen whether it is switched or clicked.
     */
    private BaseRowButton.OnChangeListener addTextOverlayListener = new BaseRowButton.OnChangeListener() {
        @Override
        public void onChange(BaseRowButton.ChangeTypes actionType, Object data) {
            switch (actionType) {
                case SWITCH :
                    goToTextOverlay();
            }
        }
    };

    /**
     * The sticker and filter rows below likewise open their screen on both a switch and a click.
     */
    private View.OnClickListener clickStickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goToStickers();
        }
    };

    private BaseRowButton.OnChangeListener addStickerListener = new BaseRowButton.OnChangeListener() {
        @Override
        public void onChange(BaseRowButton.ChangeTypes actionType, Object data) {
            switch (actionType) {
                case SWITCH :
                    goToStickers();
            }
        }
    };

    private View.OnClickListener clickTextOverlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goToTextOverlay();
        }
    };

    private BaseRowButton.OnChangeListener addFilterChangeListener = new BaseRowButton.OnChangeListener() {
        @Override
        public void onChange(BaseRowButton.ChangeTypes actionType, Object data) {
            switch (actionType) {
                case SWITCH :
                    goToVideoFilters();
            }
        }
    };

    private View.OnClickListener addFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goToVideoFilters();
        }
    };

    /**
     * A record without a mongoId is only marked for upload on the next save and shows the "later"
     * dialog. Nothing is saved at that point.
     */
    protected void uploadRecord() {
        if (currentRecord == null || currentRecord.mongoId == null || currentRecord.mongoId.isEmpty()) {
            needUploadAfterSave = true;
            openDialog(DIALOG_UPLOAD_WILL_BE_LATER);
            return;
        }

        // The edited file becomes the record's video path and cuttedFilename is cleared. After
        // this, hasAnyChanges no longer counts the edit.
        if (cuttedFilename != null) {
            currentRecord.localVideoPath = cuttedFilename;
            cuttedFilename = null;
        }

        boolean existOnDevice = FileUtils.checkFileExist(currentRecord.localVideoPath);

        // A missing file undoes the cloud selection, so the button matches what can actually be
        // uploaded.
        if (!existOnDevice) {
            saveToBtn.setCloudSelected(false);
            openDialog(DIALOG_NO_LOCAL_VIDEO_FILE);
            return;
        }

        // On Wi-Fi the start dialog is shown, and on cellular with cellular use not allowed the
        // "later" dialog is shown. If neither applies, no dialog appears, but the save with upload
        // still runs.
        if (app.getIsNetworkWifi()) {
            openDialog(DIALOG_START_UPLOAD);
        } else if (!model.config.isUseCellular()) {
            openDialog(DIALOG_UPLOAD_WILL_BE_LATER);
        }

        // The save is sent with the upload flag. gonnaSaveAndFinish is not set, so the screen
        // stays open.
        needUploadAfterSave = true;
        saveRecord();
    }

    /**
     * A record not in the cloud undoes the device selection and shows the no-remote dialog. A
     * record already on the device triggers nothing.
     */
    protected void downloadRecord() {
        boolean existInCloud = currentRecord.isUploaded();

        if (!existInCloud) {
            saveToBtn.setDeviceSelected(false);
            openDialog(DIALOG_NO_REMOTE_VIDEO_FILE);
            return;
        }

        boolean existOnDevice = FileUtils.checkLocalVideoFileExist(currentRecord);
        if (!existOnDevice) {
            saveToBtn.setPhoneProgress();
            if (app.isNetworkSuiable())
                openDialog(DIALOG_START_DOWNLOAD);
            else openDialog(DIALOG_DOWNLOAD_WILL_BE_LATER);

            // The download starts whichever dialog was shown. Its outcome arrives as a
            // DownloadResultEvent.
            app.downloadingController.start(currentRecord.localId, false);
        }
    }


    /**
     * Builds the two snapshot sources: a frame from the video, or an image from the library.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.context_menu_create_snapshot);
        menu.add(0, CHANGE_SNAPSHOT_FROM_VIDEO, 0, getAppResources().getString(R.string.context_menu_create_snapshot_from_video));
        menu.add(0, CHANGE_SNAPSHOT_FROM_LIBRARY, 0, getAppResources().getString(R.string.context_menu_create_snapshot_from_library));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CHANGE_SNAPSHOT_FROM_VIDEO:
                // Time 0 selects the MediaStore thumbnail of the stored video.
                createSnapshotFromLocalVideoFile(null, 0);
                break;

            case CHANGE_SNAPSHOT_FROM_LIBRARY:
                askForSnapshotFromPhotoLibrary();
                break;
        }

        // Returns the superclass result even for the items handled above.
        return super.onContextItemSelected(item);
    }


    /**
     * Calls app.acquireBinding before the chooser opens. The picked image returns under
     * SELECT_PICTURE_REQUEST_CODE.
     */
    private void askForSnapshotFromPhotoLibrary() {
        app.acquireBinding();

        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Always show the chooser, if there are multiple options available

        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_REQUEST_CODE);

    }



    @Override
    public void onResume() {
        super.onResume();

        closeKeyboard();
    }

    // Close keyboard for cases when it was opened before entering to activity
    private void closeKeyboard() {
        // The hide runs 20 ms later on the main looper. It rechecks the activity because the
        // screen may be finishing by then.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (scrollView != null) {
                    View view = scrollView.findFocus();
                    if (view != null && getActivity() != null && !getActivity().isFinishing()) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        }, 20);		// delay in ms
    }


    /**
     * Dismisses the cached dialog, drops view and helper references, releases the sharing context
     * and the bus subscription, then calls the superclass.
     */
    @Override
    public void onDestroy()
    {
        if (cachedDialog != null)
            cachedDialog.dismiss();
        cachedDialog = null;


        locationUtil = null;


        if (contentBlock != null)
        {
            contentBlock.setOnPreviewClickListener(null);
            contentBlock = null;
        }

        app.sharingController.disposeContext();

        unsubscribe();

        if (DialogUtil.currentButtonsCallback == dialogOnClickListener)
        {
            DialogUtil.currentButtonsCallback = null;
        }
        super.onDestroy();
    }





    /**
     * Returns null when the host is not a SaveRecordActivity. runTranscodeForAlbums and
     * insertFileToGallery use this accessor.
     */
    @Override
    public SaveRecordActivity getFragmentActivity(){
        return getActivity() == null || !(getActivity() instanceof SaveRecordActivity)
                ? null
                : (SaveRecordActivity) getActivity();
    }


    /*************************************************************************************************************
     *           INTERNAL DATA
     *************************************************************************************************************/

    private ExtendedRecordGson currentRecord;

    /**
     * Path of the latest edited video. Null means the stored video is current. Each editor result
     * replaces it, and uploadRecord moves it into the record.
     */
    private String cuttedFilename = null;

    /**
     * Set true by onSave, uploadRecord and their OR terms, and never reset to false anywhere in
     * this class.
     */
    private boolean	needUploadAfterSave = false;


    /**
     * The action asks for a new snapshot. With a local video it offers the context menu, and
     * otherwise it goes straight to the image library. Trim requires a local video file.
     */
    private OnEditActionsClickListener previewClickListener = new OnEditActionsClickListener()
    {
        @Override
        public void onActionClick()
        {
            boolean existOnDevice = FileUtils.checkLocalVideoFileExist(currentRecord);

            if (existOnDevice) {
                // The context menu is registered only around this openContextMenu call, so a plain
                // long press on the content block does not show it.
                registerForContextMenu((View) contentBlock);
                getActivity().openContextMenu((View) contentBlock);
                unregisterForContextMenu((View) contentBlock);
            } else {
                askForSnapshotFromPhotoLibrary();
            }
        }

        @Override
        public void onTrim()
        {
            if (currentRecord == null || !FileUtils.checkLocalVideoFileExist(currentRecord)) {
                return;
            }

            goVideoEditActivity();
        }
    };
}
