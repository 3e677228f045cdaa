/*
 * A grid screen shows the device's videos from MediaStore, newest first, and hands them to an
 * adapter together with the file paths already used by the current user's records and an optional
 * target album. Setup runs in a fixed order: collect imported paths, read the album from the
 * intent, build the grid and adapter, size thumbnail bounds, then start the loader. On ready, if a
 * service is available and an album was given, selected videos that were already imported are
 * taken out of the new import and added to the album by record id instead. The rest are queued
 * through the service. Selection state is read from model.importRecords.
 */
package ru.cyvavo.together.views.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.PickVideosActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.ImportData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.vo.ItemToImport;
import ru.cyvavo.together.utils.bimap.BitmapUtils;
import ru.cyvavo.together.views.adapters.PickerCursorAdapter;

public class PickVideosFragment extends BaseActivityFragment {
    /**
     * Paths with this prefix in localVideoPath are not counted as device files already imported.
     */
    private static final String ASSETS_PREFIX = "assets-library://";
    private static final int LOADER_ID = 55;
    /**
     * The URI, projection and sort order define the video query; the projection also serves as the
     * adapter's column list.
     */
    protected final Uri MEDIA_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    protected final String[] PROJECTION = { "_id", "_data", "duration", "datetaken", "latitude", "longitude" };
    protected final String SORT_ORDER = "datetaken DESC";

    private GridView imagegrid;
    private PickerCursorAdapter adapter;
    private String albumTitle;
    /**
     * Stays -1 when the intent has no albumId extra, which turns off the album steps in onReady.
     */
    private int albumLocalId;

    /**
     * Remains null when there is no user or no usable path; the adapter receives it as the list of
     * already imported paths.
     */
    private ArrayList<String> importedUrls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter constructor takes importedUrls and albumLocalId, so both must be set before
        // initControls.
        initImportedItems();
        initAlbum();
        initControls();
        // Runs last because loader callbacks swap cursors into the adapter built in initControls.
        start();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (albumTitle != null && !albumTitle.isEmpty()) {
            ga.trackView("Appear to Import from Album");
        } else {
            ga.trackView("Appear to Import");
        }
    }

    private void initImportedItems() {
        TLog.d(this, "Init imported records");
        // A user local id of -1 means no user, and importedUrls stays null.
        if(model.auth.getUserLocalId() == -1) {
            TLog.d(this, "User is empty. Import without limitations");
        } else {
            Cursor c = getActivity().getContentResolver().query(Contract.RECORD_CONTENT_URI, new String[]{"recordID as _id", "localVideoPath", "localDeviceVideoPath"}, "userID=?", new String[]{String.valueOf(model.auth.getUserLocalId())}, null);
            if (c != null) {
                int count = c.getCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        c.moveToPosition(i);

                        String localVideoPath = c.getString(c.getColumnIndex("localVideoPath"));
                        String localDeviceVideoPath = c.getString(c.getColumnIndex("localDeviceVideoPath"));
                        if (localVideoPath != null && !localVideoPath.isEmpty() && !localVideoPath.startsWith(ASSETS_PREFIX)) {
                            if (importedUrls == null)
                                importedUrls = new ArrayList<String>();
                            importedUrls.add(localVideoPath);
                        }
                        if (localDeviceVideoPath != null && !localDeviceVideoPath.isEmpty()) {
                            if (importedUrls == null)
                                importedUrls = new ArrayList<String>();
                            importedUrls.add(localDeviceVideoPath);
                        }
                    }
                }
                // Closed here because this cursor is queried directly and not managed by a loader.
                c.close();
            }

            TLog.d(this, (importedUrls == null ? "No" : importedUrls.size()), " videos will be blocked for import");
        }
    }

    private void initAlbum() {
        albumLocalId = getActivity().getIntent().getIntExtra("albumId", -1);
        if(albumLocalId != -1) {
            // Queries the single album row by appended id; albumTitle stays null if no row is
            // found.
            Cursor c = getActivity().getContentResolver().query(ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, albumLocalId), new String[]{"albumID as _id", "title"}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    albumTitle = c.getString(c.getColumnIndex("title"));
                }
                c.close();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pick_videos_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                // Leaves without importing anything.
                onBackPressed();
                break;
            case R.id.pv_menu_ready:
                onReady();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void initControls() {
        imagegrid = (GridView) getView().findViewById(R.id.PhoneImageGrid);
        // Universal Image Loader pauses loading while the grid flings but not during a normal
        // scroll.
        imagegrid.setOnScrollListener(new PauseOnScrollListener(app.imageLoader, false, true));
        imagegrid.setEmptyView(getView().findViewById(R.id.import_empty));
        // Starts with no cursor; the loader supplies it later.
        adapter = new PickerCursorAdapter(getActivity(),
                R.layout.picker_video_item,
                null, PROJECTION,
                new int[] { R.id.duration_text, R.id.thumbImage },
                0,
                importedUrls, albumLocalId);
        imagegrid.setAdapter(adapter);
    }

    private void initLoader() {
        getLoaderManager().initLoader(LOADER_ID, null, loaderCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

            // Skips paths ending in .ts and paths containing together/albums/, and keeps only
            // files larger than 100000 bytes.
            String whereClause = MediaStore.Video.Media.DATA + " NOT like ? and " + MediaStore.Video.Media.DATA + " NOT like ? and " + MediaStore.Video.Media.SIZE + " > ?" ;
            String[] whereParamArray = new String[] {"%.ts", "%together/albums/%", String.valueOf(100000)};
            return new CursorLoader(getActivity(), MEDIA_CONTENT_URI, PROJECTION,
                            whereClause,
                            whereParamArray,
                            SORT_ORDER);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            adapter.swapCursor(cursor);
        }
    };

    private void start() {
        // Bounds are set before the loader starts, so thumbnails load with them.
        calculateBounds();
        initLoader();
    }

    private void calculateBounds() {
        // For a 1920x1080 display: largest side 1920, width 1920/5 = 384, height 384*0.75 = 288.
        // The static BitmapUtils fields apply to every user of that class.
        int displayLargestDimension = Math.max(model.deviceInfo.displayWidth, model.deviceInfo.displayHeight);
        float previewRatio = 0.75f;
        float boundsWidth = displayLargestDimension / 5f;
        float boundsHeight = boundsWidth * previewRatio;

        BitmapUtils.MAX_WIDTH = Math.round(boundsWidth);
        BitmapUtils.MAX_HEIGHT = Math.round(boundsHeight);
    }

    private void onReady() {
        // The toast is shown even when no service is available.
        Toast.makeText(getActivity().getApplicationContext(), R.string.message_import_will_start_soon, Toast.LENGTH_LONG).show();

        if (getService() != null) {
            if(albumLocalId > -1) {
                // These are the user's selections whose files already belong to imported records.
                SparseArray<ItemToImport> items = model.importRecords.getUserSelectedAlreadyImportedVideo();
                // They are removed from the manual selection first, so they are not imported
                // again, and are then linked to the album through their record ids.
                removeAlreadyImportedVideosFromNewImport(items);
                addAlreadyImportedVideosToAlbum(items);
            }
            // The album title is passed, or null when it is missing or empty.
            getService().uploadData(10, 1, new ImportData((albumTitle != null && !albumTitle.isEmpty()) ? albumTitle : null, true));
        }

        prepareForFinishActivity();
        // The activity is finished with RESULT_OK whether or not a service was found.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    private final void removeAlreadyImportedVideosFromNewImport(SparseArray<ItemToImport> items) {
        // SparseArray.indexOfValue matches by reference, so each item must be the same object held
        // in manuallySelectedVideos.
        for (int i = 0; i < items.size(); i++) {
            ItemToImport item = items.valueAt(i);
            model.importRecords.manuallySelectedVideos.removeAt(model.importRecords.manuallySelectedVideos.indexOfValue(item));
        }
    }

    private final void addAlreadyImportedVideosToAlbum( SparseArray<ItemToImport> items) {
        // Builds the album request from the database record ids that match the items' local paths.
        ArrayList<Integer> ids = convertLocalVideoIdsToLocalDbIds(items);

        if (getService() != null) {
            AlbumData data = new AlbumData(albumLocalId, ids);
            // Flags the album data with setNeedRetranscode(true) before it is sent.
            data.setNeedRetranscode(true);
            getService().uploadData(2, 15, data);
        }
    }

    /**
     * Scans the user's records and collects the recordID of each row whose localVideoPath (assets
     * prefix excluded) or localDeviceVideoPath equals an item's localPath. A row matching on both
     * paths, such as record 7 with both set to "/a.mp4", is added once because the second check
     * tests contains.
     */
    private final ArrayList<Integer> convertLocalVideoIdsToLocalDbIds(SparseArray<ItemToImport> ids) {
        ArrayList<Integer> result = new ArrayList<>();

        Cursor c = getActivity().getContentResolver().query(Contract.RECORD_CONTENT_URI,
                        new String[]{ "recordID", "localVideoPath", "localDeviceVideoPath" },
                        "userID=?",
                        new String[]{ String.valueOf(model.auth.getUserLocalId()) },
                        null);
        if (c != null) {
            int count = c.getCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    c.moveToPosition(i);

                    String localVideoPath = c.getString(c.getColumnIndex("localVideoPath"));
                    String localDeviceVideoPath = c.getString(c.getColumnIndex("localDeviceVideoPath"));
                    if (localVideoPath != null && !localVideoPath.isEmpty() &&  !localVideoPath.startsWith(ASSETS_PREFIX)) {
                        if(localVideoPathEqualsDevicePath(localVideoPath, ids)) {
                            result.add(c.getInt(c.getColumnIndex("recordID")));
                        }
                    }
                    if (localDeviceVideoPath != null && !localDeviceVideoPath.isEmpty()) {
                        if (localVideoPathEqualsDevicePath(localDeviceVideoPath, ids) && !result.contains(c.getInt(c.getColumnIndex("recordID")))) {
                            result.add(c.getInt(c.getColumnIndex("recordID")));
                        }
                    }
                }
            }
            c.close();
        }

        return result;
    }

    /**
     * A linear scan with exact string equality against each item's localPath.
     */
    private final boolean localVideoPathEqualsDevicePath(String localVideoPath, SparseArray<ItemToImport> items) {
        for (int i = 0; i < items.size(); i++) {
            ItemToImport item = items.valueAt(i);
            if (localVideoPath.equals(item.localPath))
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Exits without importing, after the same preparation step onReady uses.
        prepareForFinishActivity();
        getActivity().finish();
    }

    private void prepareForFinishActivity() {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        TLog.e(this, "onLowMemory");
        // Frees cached bitmaps held by the shared image loader.
        app.imageLoader.clearMemoryCache();
    }

    @Override
    public PickVideosActivity getFragmentActivity() {
        // Returns null when the fragment is detached or hosted by another activity type.
        return (getActivity() != null && getActivity() instanceof PickVideosActivity) ? (PickVideosActivity)getActivity() : null;
    }
}
