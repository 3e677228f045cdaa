/*
 * Runs one album screen as a single shared presenter. The fragment connects first. readIntent then
 * takes the album id and base URI, registers this object on the app's event bus and reads the
 * album row from the content provider. Each user action opens a picker or editor with a request
 * code, and onActivityResult turns the returned data into uploadData calls on the fragment's
 * service; most of these calls mark the album as changed. Removing an item takes two steps:
 * setTempRemovePosition stages it, then undoRemoval or confirmRemoval settles it. dispose deletes
 * an album that was loaded but never changed, then unregisters and drops the fragment, so
 * connectToFragment and readIntent must run again before the next use.
 */
package ru.cyvavo.together.presenters;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.AddTransitionEffectActivity;
import ru.cyvavo.together.BordersActivity;
import ru.cyvavo.together.PickRecordsActivity;
import ru.cyvavo.together.PickVideosActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.SavePhotoActivity;
import ru.cyvavo.together.SaveRecordActivity;
import ru.cyvavo.together.SoundtracksActivity;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.album.BaseAlbumContentChangeCommand;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.videoplayer.InitVideoPlaylistCommand;
import ru.cyvavo.together.enums.GroupByActionTypes;
import ru.cyvavo.together.events.app.NotModifiedEvent;
import ru.cyvavo.together.events.manager.upload.album.ChangeAlbumTitleEvent;
import ru.cyvavo.together.events.manager.upload.album.ConfirmRemoveItemEvent;
import ru.cyvavo.together.events.sharing.DownloadResultEvent;
import ru.cyvavo.together.manager.DataDownloadManager;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.database.tables.AlbumTransition;
import ru.cyvavo.together.presenters.albumhelper.AlbumEditUtil;
import ru.cyvavo.together.utils.ContentResolverUtils;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.views.fragments.AddTransitionEffectFragment;
import ru.cyvavo.together.views.fragments.AlbumCardFragment;

/**
 * One instance serves every album screen, so fields not reset in dispose (albumLocalId,
 * albumTitle, wasDataLoaded, tempRemoveData) carry over to the next screen until readIntent or the
 * edit methods overwrite them.
 */
public class AlbumCardPresenter {
    private static AlbumCardPresenter instance = null;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AlbumCardPresenter getInstance() {
        if (instance == null) {
            instance = new AlbumCardPresenter();
        }
        return instance;
    }
    /**
     * Set by connectToFragment and cleared by dispose; nearly every method checks it for null
     * before touching the fragment, its activity or its service.
     */
    private AlbumCardFragment mFragment;
    /**
     * Bundle key that saveInstanceState writes and restoreState reads, so the changed flag
     * survives activity recreation.
     */
    private final static String KEY_STATE_WAS_CHANGED = "was_empty_album_changed";
    /**
     * Set to true by the edit paths that send a change to the service. dispose reads it to decide
     * whether to delete the album, so an album left untouched is removed.
     */
    private boolean wasAlbumDataChanged = false;
    /**
     * Becomes true once readIntent has run initialization, even if no album row was found; it is
     * never reset, so it stays true for later screens.
     */
    private boolean wasDataLoaded = false;
    /**
     * -1 means no album is known; findAlbumContentValues, exportVideo, onImport and goToEdit check
     * for this value.
     */
    public int albumLocalId = -1;
    public String albumTitle = null;
    public Uri baseUri;
    /**
     * baseUri with an album_id query parameter appended; rebuilt by invalidateUriBuilder and set
     * to null in dispose.
     */
    public  Uri.Builder uribuilder;
    /**
     * Removal staged by setTempRemovePosition; undoRemoval or confirmRemoval sends it again and
     * then clears it.
     */
    private AlbumData tempRemoveData = null;
    private int tempRemovedIndex = -1;

    private AlbumCardPresenter() {

    }

    public void connectToFragment(AlbumCardFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Overwrites the flag only when the key is present, so a null bundle or a bundle from a fresh
     * start keeps the current value.
     */
    public final void restoreState(Bundle state) {
        if (state != null && state.containsKey(KEY_STATE_WAS_CHANGED)) {
            wasAlbumDataChanged = state.getBoolean(KEY_STATE_WAS_CHANGED);
        }
    }

    /**
     * A missing album_id extra gives -1. The baseUri extra must be present, because
     * invalidateUriBuilder calls toString on it.
     */
    public final void readIntent(Intent intent) {
        if (intent != null) {
            albumLocalId = intent.getIntExtra("album_id", -1);
            baseUri = intent.getParcelableExtra("baseUri");
            TogetherApplication.getInstance().ga.startActivity("Album");
            TogetherApplication.getInstance().ga.trackView("Appear to Album");
            makeInitializationBasedOnIntentPrams();
        }
    }

    private void makeInitializationBasedOnIntentPrams() {
        // Must run first, because it needs baseUri and albumLocalId, both of which readIntent has
        // just set.
        invalidateUriBuilder();
        // Registers before the album row is read, so bus events that arrive during the server
        // checkout are already delivered here.
        subscribe();
        // Returns null unless connectToFragment was called before readIntent with a live fragment;
        // in that case no title is loaded and no checkout happens.
        ContentValues cv = findAlbumContentValues();
        if (cv != null) {
            albumTitle = cv.getAsString("title");
            String s = cv.get("mongoId") == null ? null : cv.getAsString("mongoId");
            // Only an album that already has a server id (mongoId) is checked out; a local-only
            // album skips the network step.
            if (s != null && !s.isEmpty()) {
                getApp().downloadManager.checkoutAlbum(s);
            }
        }
        wasDataLoaded = true;
    }

    private void invalidateUriBuilder() {
        // Parsing the string form gives a fresh builder, so the stored baseUri is left as it was.
        // For album 42, the builder's URI gains "?album_id=42" (or "&album_id=42" if baseUri
        // already has a query).
        uribuilder = Uri.parse(baseUri.toString())
                .buildUpon()
                .appendQueryParameter("album_id", String.valueOf(albumLocalId));
    }

    /**
     * Queries the single album row by id, aliasing albumID to _id, and copies it into
     * ContentValues. Returns null when the id is -1, the fragment is missing, being removed or has
     * no activity, the cursor is null, or no row matches.
     */
    public ContentValues findAlbumContentValues() {
        ContentValues cv = null;
        if (albumLocalId != -1 && mFragment != null && !mFragment.isRemoving() && mFragment.getActivity()!=null) {
            Cursor c = mFragment.getActivity().getContentResolver().query(
                    ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, (long) albumLocalId),
                    new String[]{"albumID as _id", "title", "mongoId", "soundtrackTitle", "borderRemoteId", "videoUrl"},
                    null,
                    null,
                    null);
            if (c != null) {
                // Only the first row is read, since the query targets one id.
                if (c.moveToFirst()) {
                    cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                }
                // The cursor is closed whether or not a row was found.
                c.close();
            }
        }
        return cv;
    }

    public final void selectTrack() {
        if (mFragment != null && !mFragment.isRemoving() && mFragment.getActivity() != null) {
            Intent intent = new Intent(mFragment.getActivity(), SoundtracksActivity.class);
            // Request code 6544 brings the chosen soundtrack back through onActivityResult.
            mFragment.startActivityForResult(intent, 6544);
        }
    }

    public final void selectBorder() {
        // Border checkout starts before the fragment guard, so it runs even when no picker can be
        // shown.
        getApp().downloadManager.checkoutBorders();
        if (mFragment != null && !mFragment.isRemoving() && mFragment.getActivity() != null) {
            int oldBorderRemoteId = -1;
            ContentValues cv = findAlbumContentValues();
            if (cv != null) {
                // An album without a border sends -1, so the picker receives either the current
                // border id or -1.
                oldBorderRemoteId = cv.get("borderRemoteId") != null ? cv.getAsInteger("borderRemoteId") : -1;
            }
            Intent intent = new Intent(mFragment.getActivity(), BordersActivity.class);
            intent.putExtra("localId", albumLocalId);
            intent.putExtra("borderRemoteId", oldBorderRemoteId);
            // The result comes back as request code 874, which uploads the new border id.
            mFragment.startActivityForResult(intent, 874);
        }
    }

    public final void shareVideo() {
        if (mFragment != null && !mFragment.isRemoving()) {
            FeedbackPresenter.showFeedbackDialogIfNeed(mFragment);
            // Passes albumLocalId as it is, including -1 when no album is known.
            getApp().sharingController.share(mFragment.getActivity(), GroupByActionTypes.BYALBUMS, albumLocalId);
        }
    }

    public final void exportVideo() {
        if (albumLocalId != -1) {
            // Runs only for a known album; the feedback dialog check follows the download start.
            getApp().downloadingAlbumsController.start(albumLocalId, false);
            FeedbackPresenter.showFeedbackDialogIfNeed(mFragment);
        }
    }

    /**
     * Routes results by the request codes the launch methods use. Codes not listed are ignored,
     * and each case acts only on RESULT_OK. 188, 874 and 6544 also require a connected service,
     * and only those three mark the album as changed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 187:
                if (resultCode == Activity.RESULT_OK)
                runTranscodeForAlbum(albumLocalId);
            break;
            case 188:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Both onAddByDate and onAddByLocation use 188. The list may be null if the
                    // extra is missing and is passed on as it is.
                    ArrayList<Integer> ids = data.getIntegerArrayListExtra("selectedItems");
                    if (mFragment != null && mFragment.getService() != null) {
                        wasAlbumDataChanged = true;
                        AlbumData albumData = new AlbumData(albumLocalId, ids);
                        albumData.setNeedRetranscode(true);
                        // The content change is queued before re-transcoding, so the new items are
                        // part of the rebuild.
                        mFragment.getService().uploadData(2, 15, albumData);
                        runTranscodeForAlbum(albumLocalId);
                    }
                }
            break;
            case 874:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The border id falls back to -1 when the extra is missing.
                    int id = data.getIntExtra("borderRemoteId", -1);
                    if (mFragment != null && mFragment.getService() != null) {
                        wasAlbumDataChanged = true;
                        mFragment.getService().uploadData(2, 13, new AlbumData(albumLocalId, id));
                    }
                }
            break;
            case 6544:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    TLog.d(this, "Got soundtrack");
                    getApp().ga.soundtrack_select();
                    String soundtrackTitle = data.getStringExtra("soundtrackTitle");
                    String soundtrackLocalPath = null;
                    // Local path and remote id are both optional; whichever is missing stays null
                    // in the AlbumData.
                    if (data.hasExtra("soundtrackLocalPath")) {
                        soundtrackLocalPath = data.getStringExtra("soundtrackLocalPath");
                    }
                    String soundtrackRemoteId = null;
                    if (data.hasExtra("soundtrackRemoteId")) {
                        soundtrackRemoteId = data.getStringExtra("soundtrackRemoteId");
                    }
                    if (mFragment != null && mFragment.getService() != null) {
                        wasAlbumDataChanged = true;
                        mFragment.getService().uploadData(2, 5, new AlbumData(albumLocalId, null, soundtrackLocalPath, soundtrackRemoteId, soundtrackTitle));
                    }
                }
            break;
            case 6781:
                if (resultCode == Activity.RESULT_OK && data != null && mFragment != null) {
                    // 6781 comes from onAddTransition and only reloads the transitions list.
                    mFragment.restartTransitionsLoader();
                }
            break;
        }
    }

    /**
     * Does nothing on null or an unchanged title. The local title is updated even when no service
     * is connected, but the changed flag and the upload need the service.
     */
    public final void saveAlbumName(String name) {
        if (name!= null && !name.equals(albumTitle)) {
            albumTitle = name;
            if (mFragment != null && mFragment.getService() != null) {
                wasAlbumDataChanged = true;
                mFragment.getService().uploadData(2, 14, new AlbumData(albumLocalId, albumTitle));
            }
        }
    }

    /**
     * Builds an AlbumData holding only the album id and the retranscode flag. It wraps the data in
     * an anonymous command whose action type is 0 and calls retranscode on it directly.
     */
    private final void runTranscodeForAlbum(int localId){
        AlbumData data = new AlbumData();
        data.setAlbumLocalId(localId);
        data.setNeedRetranscode(true);
        BaseAlbumContentChangeCommand cmd = new BaseAlbumContentChangeCommand(data, null) {
            @Override
            public int getCommandActionType() {
                return 0;
            }
        };
        cmd.retranscode();
    }

    @Subscribe
    public void onAlbumTitleChanged(ChangeAlbumTitleEvent event) {
        if (event != null && event.getIsCompleted() && event.getInternalData() != null) {
            final AlbumData data = (AlbumData) event.getInternalData();
            if (data.getAlbumLocalId() == albumLocalId && mFragment != null && mFragment.getActivity() != null) {
                // The title is written on the activity's UI thread rather than on the bus delivery
                // thread.
                mFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlbumCardPresenter.this.albumTitle = data.getAlbumTitle();
                    }
                });
            }
        }
    }

    @Subscribe
    public void onConfirmItemRemoved(ConfirmRemoveItemEvent event) {
        if (event != null && event.getIsCompleted() && event.getInternalData() != null) {
            AlbumData data = (AlbumData) event.getInternalData();
            if (data.getAlbumLocalId() == albumLocalId && mFragment != null && mFragment.getService() != null) {
                // The transition comes from the adapter's staged removal and is flagged for
                // reordering before it is uploaded for this album.
                AlbumTransition transition = mFragment.getAdapter().getTempRemovedTransition();
                transition.setNeedReorderTransitions(true);
                mFragment.getService().uploadData(2, 17, new AlbumData(albumLocalId, transition));
            }
        }
    }

    public void onAddVideo() {
        if (mFragment != null && mFragment.getActivity() != null && !mFragment.isRemoving()) {
            int userRecordsFound = ContentResolverUtils.getTotalRecordsCount(mFragment.getActivity().getContentResolver());
            // With no user records there is nothing to pick, so the import picker opens directly.
            if (userRecordsFound == 0) {
                onImport();
            } else {
                if (mFragment.getView() != null) {
                    View view = mFragment.getView();
                    // The context menu is attached to the root view only while it opens and is
                    // detached right away, so a long press on the view does not show it later.
                    mFragment.registerForContextMenu(view);
                    mFragment.getFragmentActivity().openContextMenu(view);
                    mFragment.unregisterForContextMenu(view);
                }
            }
        }
    }

    public void onImport() {
        if (mFragment != null && !mFragment.isRemoving()) {
            // While an import is running, a dialog is shown instead of a second picker.
            if (Model.getInstance().importRecords.isImportRunning()) {
                mFragment.openDialog(DialogUtil.DIALOG_CANT_OPEN_IMPORT);
            } else if (mFragment.getActivity() != null && !mFragment.getActivity().isFinishing()) {
                Intent intent = new Intent(mFragment.getActivity(), PickVideosActivity.class);
                // The album id goes to the picker only for a known album, so imported videos can
                // be added to it.
                if (albumLocalId != -1) {
                    intent.putExtra("albumId", albumLocalId);
                }
                mFragment.startActivityForResult(intent, 187);
            }
        }
    }

    public void onAddPhoto() {
        if (mFragment != null && !mFragment.isRemoving() && mFragment.getActivity() != null) {
            ContentValues albumcv = findAlbumContentValues();
            // Nothing opens if the album row cannot be read.
            if (albumcv != null) {
                String mongoId = albumcv.getAsString("mongoId");
                Intent i = new Intent(mFragment.getActivity(), SavePhotoActivity.class);
                i.putExtra("openMenu", true);
                // The server id and the title are optional extras, added only when non-empty.
                if (mongoId != null && !mongoId.isEmpty()) {
                    i.putExtra("albumMongoId", mongoId);
                }
                if (albumTitle != null && !albumTitle.isEmpty()) {
                    i.putExtra("albumTitle", albumTitle);
                }
                mFragment.startActivity(i);
            }
        }
    }

    public void onAddByDate() {
        if (mFragment != null && !mFragment.isRemoving() && mFragment.getActivity() != null) {
            Intent intent = new Intent(mFragment.getActivity(), PickRecordsActivity.class);
            // The current album title is passed so its items can be excluded; the "type" extra
            // selects date or location grouping.
            intent.putExtra("excludeAlbum", albumTitle);
            intent.putExtra("type", "date");
            // Same request code as onAddByLocation, so onActivityResult handles both results the
            // same way.
            mFragment.startActivityForResult(intent, 188);
        }
    }

    public void onAddByLocation() {
        if (mFragment != null && !mFragment.isRemoving() && mFragment.getActivity() != null) {
            Intent intent = new Intent(mFragment.getActivity(), PickRecordsActivity.class);
            intent.putExtra("excludeAlbum", albumTitle);
            intent.putExtra("type", "geo");
            mFragment.startActivityForResult(intent, 188);
        }
    }

    public final void onAddTransition(AddTransitionEffectFragment.TransitionData data) {
        if (mFragment != null) {
            TLog.d(this, "Go To Transitions activity");
            // Unlike the other launchers, this one does not check getActivity for null.
            Intent intent = new Intent(mFragment.getActivity(), AddTransitionEffectActivity.class);
            intent.putExtra("localId", data.recordID);
            intent.putExtra("albumLocalId", albumLocalId);
            intent.putExtra("contentType", "record");
            intent.putExtra("transition_data", data);
            // Started on the activity, not the fragment, so the result first reaches the activity;
            // it must pass the result to onActivityResult here for code 6781 to reload
            // transitions.
            ActivityCompat.startActivityForResult(mFragment.getActivity(), intent, 6781, null);
        }
    }

    public void goToEdit(int contentId, String contentType) {
        if (contentId != -1 && contentType != null && mFragment != null && !mFragment.isRemoving() && mFragment.getActivity() != null) {
            Intent intent = null;
            // Only "record" and "photo" open an editor; any other type leaves intent null and
            // nothing starts.
            if (contentType.equals("record")) {
                intent = new Intent(mFragment.getActivity(), SaveRecordActivity.class);
                intent.putExtra("localId", contentId);
            } else if (contentType.equals("photo")) {
                intent = new Intent(mFragment.getActivity(), SavePhotoActivity.class);
                intent.putExtra("localId", contentId);
            }
            if (intent != null) {
                mFragment.startActivity(intent);
            }
        }

    }

    public void changeOriginalSound(int contentId, boolean nOriginalSoundValue) {
        // The upload carries the retranscode flag, and the toast text follows the new value: with
        // or without original sound.
        if (contentId != -1 && mFragment != null && mFragment.getService() != null) {
            TogetherApplication.getInstance().ga.album_originalSound(1);
            AlbumData data = new AlbumData(albumLocalId, contentId, nOriginalSoundValue);
            data.setNeedRetranscode(true);
            mFragment.getService().uploadData(2, 16, data);
            Toast toast;
            if (nOriginalSoundValue) {
                toast = Toast.makeText(mFragment.getActivity(), R.string.message_with_original_sound, Toast.LENGTH_SHORT);
            } else {
                toast = Toast.makeText(mFragment.getActivity(), R.string.message_without_original_sound, Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }

    /**
     * Pairs with restoreState; only the changed flag is saved.
     */
    public final void saveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putBoolean(KEY_STATE_WAS_CHANGED, wasAlbumDataChanged);
        }
    }

    public void askForData(int offset) {
        // When offline, the refresh indicator is stopped at once so it does not keep spinning.
        if (! TogetherApplication.getInstance().isNetworkSuiable()){
            if(mFragment!=null){
                mFragment.stopRefreshIndicator();
            }
            return;
        }
        String serversideKey = getServersideKey();
        // An album without a server id sends no request and leaves the indicator as it is.
        if (serversideKey != null && !serversideKey.isEmpty()) {
            // The request carries the server key, the local album id, the constant 10 and the
            // caller's offset.
            DataDownloadManager.GroupForData data = new DataDownloadManager.GroupForData(serversideKey, albumLocalId, 10, offset, null);
            int expectedUpdates = getApp().downloadManager.group(2, GroupByActionTypes.BYALBUMS, data);
            // When group reports 1 the indicator stops here; otherwise it stops later in
            // onNonModified or in the fragment.
            if (expectedUpdates == 1 && mFragment != null) {
                mFragment.stopRefreshIndicator();
            }
        }
    }

    /**
     * Returns the album's mongoId, or null when the row is unavailable.
     */
    private String getServersideKey() {
        String sKey = null;
        ContentValues cv = findAlbumContentValues();
        if (cv != null) {
            sKey = cv.getAsString("mongoId");
        }
        return sKey;
    }

    @Subscribe
    public void onNonModified(NotModifiedEvent ev) {
        if (ev != null && mFragment != null && mFragment.getActivity() != null && !mFragment.getActivity().isFinishing()) {
            // Only not-modified responses for a GroupForData request about this album are handled.
            if (ev.groupData != null && ev.groupData instanceof DataDownloadManager.GroupForData && ((DataDownloadManager.GroupForData) ev.groupData).localId == albumLocalId) {
                mFragment.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Checked again inside the runnable, because dispose may set mFragment to
                        // null between posting and running.
                        if (mFragment != null) {
                    mFragment.stopRefreshIndicator();
                }
                    }
                });
            }
        }
    }

    @Subscribe
    public void onAlbumDownloaded(final DownloadResultEvent event) {
        // Only album downloads (content type 2) for this album are handled, while the activity is
        // still alive.
        if (event != null && event.getContentType()==2 && event.getLocalId() == albumLocalId && mFragment != null && mFragment.getActivity() != null && !mFragment.getActivity().isFinishing()) {
            mFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // dispose may have cleared the fragment before the runnable runs.
                    if (mFragment == null) {
                        return;
                    }
                    // A result of 33 adds the video to the gallery and shows the success toast.
                    // Any other result shows its error message if the id is non-zero, and
                    // otherwise does nothing.
                    if (event.getResult() == 33) {
                        insertAlbumToGallery();
                        Toast.makeText(mFragment.getActivity(), R.string.message_album_downloaded, Toast.LENGTH_LONG).show();
                    } else if (event.getErrorMessageId() != 0) {
                        Toast.makeText(mFragment.getActivity(), event.getErrorMessageId(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Hands the album's videoUrl file to the media scanner; the scan-completed callback is empty,
     * so the scan result is not used.
     */
    private final void insertAlbumToGallery() {
        ContentValues cv = findAlbumContentValues();
        if (cv != null) {
            String videoPath = cv.getAsString("videoUrl");
            if (videoPath != null && !videoPath.isEmpty() && mFragment != null) {
                MediaScannerConnection.scanFile(mFragment.getFragmentActivity(),
                        new String[]{videoPath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }
        }
    }

    public void setTempRemovePosition(Cursor c, int tempRemovePosition) {
        // -1 means no position. The cursor must be open, because it is copied into an array before
        // use.
        if (c != null && !c.isClosed() && tempRemovePosition != -1) {
            ContentValues[] cvs = AlbumEditUtil.cursorToContentValues(c);
            // Bounds check: position 3 needs at least 4 rows.
            if (cvs != null && cvs.length > tempRemovePosition) {
                ContentValues cv = cvs[tempRemovePosition];
                if (cv != null && mFragment != null && mFragment.getService() != null) {
                    String contentType = AlbumEditUtil.getContentType(cv);
                    int contentLocalId = AlbumEditUtil.getContentLocalId(cv, contentType);
                    // The index is stored here and passed to the adapter, which uses it when
                    // onConfirmItemRemoved later reads the staged transition.
                    tempRemovedIndex = tempRemovePosition;
                    mFragment.getAdapter().setTempRemovedIndex(tempRemovedIndex);
                    // The row must have an album_id value, because intValue is called on it. The
                    // last argument, true, is the flag that confirmRemoval later sets to false
                    // with setLocalOnly.
                    tempRemoveData = new AlbumData(contentLocalId, contentType, cv.getAsInteger("album_id").intValue(), true);
                    mFragment.getService().uploadData(2, 9, tempRemoveData);
                }
            }
        }
    }

    /**
     * Needs the album row. The delete is uploaded only when a service is connected, but the
     * activity is finished either way.
     */
    public void deleteVideoGroup() {
        if (mFragment != null && !mFragment.isRemoving()) {
            ContentValues albumcv = findAlbumContentValues();
            if (albumcv != null) {
                String mongoId = albumcv.getAsString("mongoId");
                if (albumLocalId != -1) {
                    if (mFragment.getService() != null) {
                        mFragment.getService().uploadData(2, 3, new AlbumData(albumLocalId, mongoId, Boolean.valueOf(false)));
                    }
                    mFragment.getActivity().finish();
                } else {
                    mFragment.openDialog(4);
                }
            }
        }
    }


    /**
     * Sends the staged data again with a different action and clears the adapter's marker. The
     * local staging is cleared even without a service, so a second undo only logs an error.
     */
    public void undoRemoval() {
        if (tempRemoveData == null) {
            TLog.e(this, "Can't UNDO");
        } else {
            if (mFragment != null && mFragment.getService() != null) {
                mFragment.getService().uploadData(2, 11, tempRemoveData);
                mFragment.getAdapter().setTempRemovedIndex(-1);
            }
            tempRemoveData = null;
            tempRemovedIndex = -1;
        }
    }

    /**
     * Changes the same staged object into a non-local, re-transcoding removal before sending it.
     * Staging is cleared in any case, but tempRemovedIndex keeps its value.
     */
    public void confirmRemoval() {
        if (tempRemoveData != null) {
            if (mFragment != null && mFragment.getService() != null) {
                tempRemoveData.setLocalOnly(false);
                tempRemoveData.setNeedRetranscode(true);
                mFragment.getService().uploadData(2, 10, tempRemoveData);
            }
            tempRemoveData = null;
        }
    }

    public final void setItemRemovedIndex(int index) {
        // Sets only the local index; the adapter is not told.
        tempRemovedIndex = index;
    }

    public void onItemMoved(int from, int to) {
        if (mFragment != null && mFragment.getService() != null) {
            // Both positions are sent as they are, and the album is flagged for re-transcoding.
            AlbumData albumData = new AlbumData(albumLocalId, from, to);
            albumData.setNeedRetranscode(true);
            mFragment.getService().uploadData(2, 12, albumData);
        }
    }

    public final void playVideo() {
        if (mFragment != null && mFragment.getActivity() != null && !mFragment.getActivity().isFinishing()) {
            // The playlist is built synchronously. A fault opens a dialog; otherwise the player
            // starts.
            InitVideoPlaylistCommand startPlayer = new InitVideoPlaylistCommand(mFragment.getActivity().getContentResolver(), albumTitle, albumLocalId);
            startPlayer.run();
            if (startPlayer.getFault() != null) {
                mFragment.openDialog(startPlayer.getFault());
            } else {
                startPlayer.startActivity(mFragment.getActivity());
            }
        }
    }

    public final void playFromVideoId(int id) {
        if (mFragment != null && mFragment.getActivity() !=null && !mFragment.getActivity().isFinishing()) {
            InitVideoPlaylistCommand startPlayer = new InitVideoPlaylistCommand(mFragment.getActivity().getContentResolver(), albumTitle, albumLocalId);
            startPlayer.run();
            if (startPlayer.getFault() != null) {
                mFragment.openDialog(startPlayer.getFault());
            } else {
                // Maps the content id to its position in the adapter, so playback starts at that
                // video.
                int videoIndex = mFragment.getAdapter().getVideoIndex(id);
                startPlayer.startActivity(mFragment.getActivity(), videoIndex);
            }
        }
    }

    /**
     * Passes the header height to the fragment's layout, if it has one.
     */
    public void setAlbumCardSize(int height) {
        if (mFragment != null && !mFragment.isRemoving() && mFragment.getVariateLayout() != null) {
            mFragment.getVariateLayout().setHeaderHeight(height);
        }
    }

    /**
     * Passes the item height to the fragment's layout, if it has one.
     */
    public void setAlbumItemSize(int height) {
        if (mFragment != null && !mFragment.isRemoving() && mFragment.getVariateLayout() != null) {
            mFragment.getVariateLayout().setItemHeight(height);
        }
    }

    protected void subscribe() {
        // Any exception from registering is ignored.
        try {
            getApp().eventBus.register(this);
        } catch (Exception e) {
        }
    }

    protected void unsubscribe() {
        // Guava's EventBus throws IllegalArgumentException when unregistering an object that is
        // not registered, so the catch makes a second dispose harmless.
        try {
            getApp().eventBus.unregister(this);
        } catch (Exception e) {
        }
    }

    private TogetherApplication getApp() {
        return TogetherApplication.getInstance();
    }

    public final void setDataWasChanged(boolean wasChanged) {
        wasAlbumDataChanged = wasChanged;
    }

    public final void dispose() {
        // Must run first: deleteVideoGroup needs mFragment, which is set to null a few lines
        // below.
        deleteAlbumIfEmpty();
        unsubscribe();
        // Clears the sharing controller's context, after the possible delete above.
        getApp().sharingController.disposeContext();
        tempRemovedIndex = -1;
        wasAlbumDataChanged = false;
        mFragment = null;
        uribuilder = null;
    }

    // Removes the album if it was loaded but left without any changes
    private final void deleteAlbumIfEmpty(){
        // Deletes only when initialization ran and no edit set the flag; since restoreState
        // restores the flag, an album changed before a rotation is kept.
        if (!wasAlbumDataChanged && wasDataLoaded) {
            deleteVideoGroup();
        }
    }
}
