/*
 * Shows one group of records, picked by a group type and key, inside its fragment. It reads the
 * launching intent into public state, asks the download manager for the group's data, and sends
 * delete, album-creation and sharing commands through the fragment's service. The presenter joins
 * the application event bus only while it waits for something: after a data request that did not
 * end at once, or after asking for a new album. It leaves the bus when the matching
 * NotModifiedEvent or CreateAlbumEvent arrives, or on dispose. readIntent must run first, because
 * the other methods read the key, groupType and uribuilder that it sets.
 */
package ru.cyvavo.together.presenters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.SavePhotoActivity;
import ru.cyvavo.together.SaveRecordActivity;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.VideoGroupActivity;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.GroupData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.PhotoData;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.commands.data.TagData;
import ru.cyvavo.together.enums.GroupByActionTypes;
import ru.cyvavo.together.enums.SharingContentTypes;
import ru.cyvavo.together.events.app.NotModifiedEvent;
import ru.cyvavo.together.events.manager.upload.album.CreateAlbumEvent;
import ru.cyvavo.together.manager.DataDownloadManager;
import ru.cyvavo.together.manager.GAManager;
import ru.cyvavo.together.manager.SharingTaskItem;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.utils.ContentResolverUtils;
import ru.cyvavo.together.utils.ConvertDataUtil;
import ru.cyvavo.together.views.fragments.GroupListFragment;

public class GroupListPresenter {

    private TogetherApplication app;
    private GAManager ga;
    private DataDownloadManager downloadManager;
    private GroupListFragment mFragment;

    /** field to store incoming album title to wait for album creation and go to edit album screen */
    private String waitingForAlbumCreationTitle;

    /**
     * This public state is filled by readIntent and read by the other methods; key is the
     * client-side group key.
     */
    public String key;
    public GroupByActionTypes groupType;
    public Uri baseUri;
    public Uri.Builder uribuilder;
    public String groupName;

    public GroupListPresenter(GroupListFragment mFragment) {
        app = TogetherApplication.getInstance();
        ga = app.ga;
        downloadManager = app.downloadManager;

        this.mFragment = mFragment;
    }

    /**
     * A null intent leaves every field unset. groupType keeps its old value when there is no type
     * extra, and the view is tracked only when the extra is present. A type string that names no
     * GroupByActionTypes constant makes valueOf throw IllegalArgumentException.
     */
    public void readIntent(Intent intent) {
        if(intent != null){
            key = intent.getStringExtra("key");
            baseUri = intent.getParcelableExtra("baseUri");
            String type = intent.getStringExtra("type");
            if(type != null) {
                groupType = GroupByActionTypes.valueOf(type);
                ga.trackView("Appear to Records");
            }

            // The title is built from the key, and the last argument flags date-grouped keys.
            groupName = ConvertDataUtil.convertCpKeyToTitle(mFragment.getActivity(), key,
                    groupType.equals(GroupByActionTypes.BYDATES));

            uribuilder = Uri.parse(baseUri.toString())
                    .buildUpon().appendQueryParameter("key", key);


        }
    }

    /**
     * With no suitable network, only the refresh indicator is stopped. Otherwise the data is
     * requested by server-side key, offset and filter. A null or empty server key returns without
     * stopping the indicator.
     */
    public void askForData(String filter, int offset) {
        if(!app.isNetworkSuiable())
            mFragment.stopRefreshIndicator();
        else
        {
            String sKey = getServersideKey();
            if(sKey == null || sKey.isEmpty()) return;

            DataDownloadManager.GroupForData data = new DataDownloadManager.GroupForData(sKey, 0, 10, offset, filter);
            // When group returns 1, the request is treated as already done, so the indicator stops
            // here. Any other result subscribes, so that onNonModified can stop the indicator
            // later.
            if(downloadManager.group(2, groupType, data) == 1) {
                if(mFragment!=null)
                {mFragment.stopRefreshIndicator();
                }

            } else {
                subscribe();
            }

        }
    }

    /**
     * A BYDATES key is converted to the server format, and every other type passes the key through
     * unchanged. groupType must be set, because a switch on a null enum throws
     * NullPointerException.
     */
    private String getServersideKey() {
        String sKey;
        switch (groupType) {
            case BYDATES: sKey = ConvertDataUtil.convertDateCpKeyToServersideKey(key);
                break;
            default: sKey = key;
                break;
        }
        return sKey;
    }

    /**
     * Sends GroupData with the type and key to the service and closes the screen. The screen
     * closes even when no service is present, but nothing happens when the fragment is null or is
     * being removed.
     */
    public void deleteVideoGroup(){
        if(groupType != null) {
            if (mFragment != null && !mFragment.isRemoving()) {
                if (mFragment.getService() != null)
                    mFragment.getService().uploadData(9, 2,
                            new GroupData(groupType, key));
                mFragment.finish();
            }
        }
    }

    /**
     * Sends the key as a one-element tag list, together with the local ids of every record in the
     * group, and then closes the screen. The ids are read synchronously on the calling thread.
     */
    public void deleteTag(){
        if(groupType != null) {
            if (mFragment != null && !mFragment.isRemoving()) {
                if (mFragment.getService() != null) {
                    List<String> tag = new ArrayList<>();
                    tag.add(key);
                    mFragment.getService().uploadData(4,
                            2,
                            new TagData(tag, getRecordsToUpdate()));
                }
                mFragment.finish();
            }
        }
    }

    /**
     * Collects the _ID of each row that the uribuilder query returns. A null or empty cursor
     * yields an empty list. One ContentValues instance is reused for every row, and the cursor is
     * closed whether or not any rows were read.
     */
    private final List<Integer> getRecordsToUpdate(){
        List<Integer> result = new ArrayList<>();
        ContentResolver cr = TogetherApplication.getInstance().getContentResolver();
        Cursor cursor = cr.query(uribuilder.build(), null, null, null, null);
        ContentValues cv = new ContentValues();
        if(cursor != null && cursor.moveToFirst()){
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                result.add(cv.getAsInteger(BaseColumns._ID));
            }
        }
        if (cursor != null) cursor.close();
        return result;
    }

    /**
     * An id of -1 or a null type does nothing. "record" sends RecordData, "photo" sends PhotoData,
     * and both pass null and false. Any other type string is ignored.
     */
    public void deleteAlbumContent(int recordId, String type){
        if(recordId != -1 && type != null) {
            if (mFragment != null && !mFragment.isRemoving() && mFragment.getService() != null) {
                if(type.equals("record"))
                    mFragment.getService().uploadData(1, 4,
                            new RecordData(recordId, null, Boolean.valueOf(false)));
                else if(type.equals("photo"))
                    mFragment.getService().uploadData(12, 2,
                            new PhotoData(recordId, null, Boolean.valueOf(false)));
            }
        }
    }

    /**
     * Takes the first free album name from local content and remembers it. It subscribes before
     * sending the create request, so a CreateAlbumEvent posted right after the upload is still
     * received.
     */
    public void сreateAlbum() {
        if (mFragment == null || mFragment.getFragmentActivity() == null || mFragment.getFragmentActivity().isFinishing())
            return;

        //request to create and edit album
        String newAlbumTitle = ContentResolverUtils.getFirstPossibleAlbumName(
                mFragment.getActivity().getContentResolver());
        if(newAlbumTitle != null && !newAlbumTitle.isEmpty() && mFragment.getService() != null) {

            waitingForAlbumCreationTitle = newAlbumTitle;
            subscribe();

            GroupData data = new GroupData(newAlbumTitle, groupType, key);
            mFragment.getService().uploadData(9, 1, data);
        }
    }

    /**
     * Only a successful event that carries AlbumData whose title equals the awaited one opens the
     * album editor. That event then clears the wait and unsubscribes. Events with other titles
     * leave the subscription in place.
     */
    @Subscribe
    public void onAlbumCreated(CreateAlbumEvent event) {
        if(event != null && !event.getIsFault()) {
            InternalData data = event.getInternalData();
            //go edit album screen
            if(data != null && data instanceof AlbumData) {
                String title = ((AlbumData) data).getAlbumTitle();
                int albumId = ((AlbumData) data).getAlbumLocalId();

                if(waitingForAlbumCreationTitle != null && waitingForAlbumCreationTitle.equals(title)) {
                    TLog.d(this, "Create album event comes, so go album edit screen");
                    goToAlbumActivity(albumId);
                    waitingForAlbumCreationTitle = null;

                    unsubscribe();
                }
            }
        }
    }

    /**
     * Opens VideoGroupActivity on the album content URI with the new local album id, then finishes
     * the current screen.
     */
    private void goToAlbumActivity(int albumId) {
        if(mFragment != null && mFragment.getActivity() != null) {
            Intent videoIntent = new Intent(mFragment.getActivity(), VideoGroupActivity.class);
            videoIntent.putExtra("baseUri", Contract.CONTENT_URI_BY_ALBUM);
            videoIntent.putExtra("album_id", albumId);
            mFragment.startActivity(videoIntent);
            mFragment.finish();
        }
    }

    /**
     * "record" opens SaveRecordActivity and "photo" opens SavePhotoActivity, each with the local
     * id. Any other type starts nothing.
     */
    public void goToEditActivity(int contentid, String type) {
        if(contentid != -1 && type != null) {
            Intent intent = null;
            if (type.equals("record")) {
                intent = new Intent(mFragment.getActivity(), SaveRecordActivity.class);
                intent.putExtra("localId", contentid);
            } else if(type.equals("photo")){
                intent = new Intent(mFragment.getActivity(), SavePhotoActivity.class);
                intent.putExtra("localId", contentid);
            }
            if(intent != null)
                mFragment.startActivity(intent);
        }
    }

    /**
     * Reads the record row by local id to get its mongoID and title for a single-record sharing
     * item. When no row matches, nothing is shared; the cursor is closed either way.
     */
    public void goToSharing(int localId) {
        if(localId != -1 && mFragment != null && mFragment.getActivity() != null && !mFragment.isRemoving()) {
            // get mongoId
            Uri uri = ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, localId);
            Cursor c = mFragment.getActivity().getContentResolver().query(uri, null, null, null, null);
            if(c != null) {
                if (c.moveToFirst()) {
                    String mongoId = c.getString(c.getColumnIndex("mongoID"));
                    String name = c.getString(c.getColumnIndex("title"));
                    // share with controller
                    SharingTaskItem item = new SharingTaskItem(SharingContentTypes.SINGLE_RECORD, Integer.valueOf(localId), mongoId, name);
                    app.sharingController.share(mFragment.getActivity(), item);
                }
                c.close();
            }

        }
    }

    /**
     * Ignores events whose group key differs from this group's server-side key. A matching event
     * unsubscribes and stops the indicator through runOnUiThread, since the handler may be called
     * off the UI thread.
     */
    @Subscribe
    public void onNonModified(NotModifiedEvent ev){
        if(ev != null && mFragment != null && mFragment.getActivity() != null && !mFragment.getActivity().isFinishing()) {
            if(ev.groupData != null) {
                if (ev.groupData instanceof DataDownloadManager.GroupForData) {
                    if (((DataDownloadManager.GroupForData) ev.groupData).key.equals(getServersideKey())) {
                        unsubscribe();
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mFragment.stopRefreshIndicator();
                            }
                        });

                    }
                }
            }
        }
    }

    /**
     * Exceptions from registering and unregistering are swallowed. Guava's EventBus throws when
     * unregistering an object that is not registered, and dispose may do exactly that.
     */
    protected void subscribe() {
        try {
            app.eventBus.register(this);
        } catch (Exception e) {}
    }

    protected void unsubscribe() {
        try {
            app.eventBus.unregister(this);
        } catch (Exception e) {}
    }

    /**
     * Leaves the event bus, releases the sharing controller's context and drops the fragment
     * reference.
     */
    public void dispose() {
        unsubscribe();
        app.sharingController.disposeContext();
        this.mFragment = null;
    }

}
