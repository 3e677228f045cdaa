/*
 * Builds the PlayListData for the video player, either from one record row or from an album row
 * plus every item row the provider returns for that album. run() queries the content provider,
 * copies each cursor row into ContentValues and hands the list to initPlaylistData, which turns
 * each row into a PlayListItem. An empty result sets fault and faultCode. startActivity then
 * publishes the playlist on the shared Model singleton and launches VideoPlaybackActivity, but
 * only when no fault was set. So run() is meant to complete before startActivity or
 * getPlayListData are used.
 */
package ru.cyvavo.together.commands.videoplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.ArrayList;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.VideoPlaybackActivity;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.vo.PlayListData;

public class InitVideoPlaylistCommand implements Runnable{
    /**
     * Set only by run() when no playable item was built; while it is true startActivity does not
     * launch, and getFault returns faultCode instead of null.
     */
    private boolean fault;
    private int faultCode;
    /**
     * Optional override for the single-record case; null or empty leaves the record's stored paths
     * as they are.
     */
    private String pathToPlay = null;
    /**
     * albumId and recordId use -1 as a sentinel: run() takes the record branch whenever recordId
     * is not -1, so only the album constructor, which leaves recordId at -1, reaches the album
     * query.
     */
    private int albumId = -1;
    private Integer recordId = -1;
    private ContentResolver cr;
    private PlayListData playlistData;
    /**
     * recordID is aliased to _id, and there is no record_id or photo_id column, so getContentType
     * treats the row as a record and getContentLocalId falls back to this _id.
     */
    private static final String[] PROJECTION_SINGLE_RECORD = new String[] {
            "recordID as _id",
            "mongoID",
            "title",

            "durationSeconds",
            "localVideoPath",
            "hls",
            "status",
            "downloadState",
            "localDeviceVideoPath",
            "snapshotLocalURL",
            "snapshotImageURL600"
    };

    /**
     * This row is stored as the playlist's album; the album's items are fetched separately with an
     * all-column query.
     */
    private static final String[] PROJECTION_ALBUM = new String[] {
            "albumID as _id",
            "mongoId",
            "title",
            "localSoundPath",
            "soundtrackUrl",
            "locallyTranscodedVideoUrl",
            "status",
            "statusLocal",
            "borderRemoteId",
            "downloaded",
            "processed",
            "videoUrl",
            "downloadState"
    };


    public InitVideoPlaylistCommand(ContentResolver cr, Integer recordId) {
        this.cr = cr;
        this.recordId = recordId;
    }

    public InitVideoPlaylistCommand(ContentResolver cr, Integer recordId, String pathToPlay) {
        this.cr = cr;
        this.recordId = recordId;
        this.pathToPlay = pathToPlay;
    }

    public InitVideoPlaylistCommand(ContentResolver cr, String albumTitle, int albumId) {
        this.cr = cr;
        this.albumId = albumId;
    }

    @Override
    public void run() {
        if (cr != null){
            if(recordId != -1) {
                ContentValues reccv = null;
                // Appending recordId to the record URI targets one row and only the first row is
                // read; a null cursor or no row leaves reccv null and the playlist empty.
                Cursor c = cr.query(ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, recordId), PROJECTION_SINGLE_RECORD, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        reccv = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(c, reccv);
                    }
                    c.close();
                }
                // Nulling localDeviceVideoPath keeps initPlaylistData from replacing pathToPlay
                // with the device path when downloadState is 4.
                if(pathToPlay != null && !pathToPlay.isEmpty()){
                    if(reccv != null) {
                        reccv.put("localVideoPath", pathToPlay);
                        reccv.putNull("localDeviceVideoPath");
                    }
                }

                ArrayList<ContentValues> contentItems = new ArrayList<ContentValues>();
                if (reccv != null){
                    contentItems.add(reccv);
                }
                // No album row in this branch, so the playlist's album stays null.
                initPlaylistData(contentItems, null);
            }else{
                ContentValues album = null;
                Cursor c = cr.query(ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, albumId), PROJECTION_ALBUM, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        album = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(c, album);
                    }
                    c.close();
                }
                ArrayList<ContentValues> contentItems = new ArrayList<ContentValues>();
                // A missing album row skips the item query, leaving an empty list that makes run()
                // set the fault.
                if (album != null) {
                    // Items are selected through the album_id query parameter; the null projection
                    // returns every column, so any record_id, photo_id, original_sound or
                    // uploadState the provider supplies reaches initPlaylistData.
                    Uri.Builder builder = Uri.parse(Contract.CONTENT_URI_BY_ALBUM.toString())
                            .buildUpon().appendQueryParameter("album_id",
                                    String.valueOf(albumId));

                    c = cr.query(builder.build(), null, null, null, null);

                    if (c != null) {
                        int count = c.getCount();
                        // Rows are copied in cursor order, which becomes the playlist item order.
                        for (int i = 0; i < count; i++) {
                            c.moveToPosition(i);
                            ContentValues contentValue = new ContentValues();
                            DatabaseUtils.cursorRowToContentValues(c, contentValue);
                            contentItems.add(contentValue);
                        }
                        c.close();
                    }
                }

                initPlaylistData(contentItems, album);

            }
            // Checked after both branches; an empty or missing item list sets faultCode 555, which
            // getFault then returns.
            if(!checkHasContentToPlay()){
                TLog.d(this, "Nothing to play. Returning...");

                fault = true;
                faultCode = 555;
            }
        }
    }

    private boolean checkHasContentToPlay() {
        // true only when playlistData exists and holds at least one item.
        if((playlistData == null) ||
                (playlistData != null && playlistData.getItems() == null) ||
                ((playlistData != null && (playlistData.getItems() != null && playlistData.getItems().size() == 0)))
                ){

            return false;
        }
        return true;
    }

    public PlayListData getPlayListData(){
        return this.playlistData;
    }

    public void startActivity(Context context) {
        startActivity(context, 0);
    }
    /**
     * The playlist travels through the shared Model's videoPlayer, and only offset goes in the
     * intent; fault stays false until run() sets it, so calling this before run() publishes
     * whatever playlistData holds, possibly null.
     */
    public void startActivity(Context context, int offset) {
        if (!fault){
            Intent playVideoIntent = new Intent(context, VideoPlaybackActivity.class);
            playVideoIntent.putExtra("offset", offset);
            getModel().videoPlayer.playListData = this.playlistData;
            context.startActivity(playVideoIntent);
        }
    }

    /**
     * run() always passes a non-null list, so a fresh PlayListData replaces any earlier one; null
     * entries are skipped and produce no item.
     */
    private void initPlaylistData(ArrayList<ContentValues> contentItems, ContentValues album) {
        if (contentItems != null) {
            playlistData = new PlayListData();
            ArrayList<PlayListData.PlayListItem> playlistItems = new ArrayList<PlayListData.PlayListItem>();

            for (int i = 0; i < contentItems.size(); i++) {
                ContentValues cvItem = contentItems.get(i);

                if (cvItem != null) {
                    String contentType = getContentType(cvItem);
                    boolean originalSound = getContentOriginalSound(cvItem, contentType);

                    int status = 0;
                    if (cvItem.get("status") != null) {
                        status = cvItem.getAsInteger("status");
                    }

                    String localVideoPath = null;
                    if (cvItem.get("localVideoPath") != null) {
                        localVideoPath = cvItem.getAsString("localVideoPath");
                    }
                    // For records, downloadState 4 with a device path plays localDeviceVideoPath
                    // instead of localVideoPath, and status 0 becomes 4 when uploadState is 4;
                    // e.g. status 0 with uploadState 4 gives 4, while status 2 stays 2.
                    if (contentType.equals("record")) {
                        if (cvItem.get("downloadState") != null && cvItem.getAsInteger("downloadState") == 4 && cvItem.get("localDeviceVideoPath") != null) {
                            localVideoPath = cvItem.getAsString("localDeviceVideoPath");
                        }
                        if (status == 0 && cvItem.get("uploadState") != null
                                && cvItem.getAsInteger("uploadState") == 4) {
                            status = 4;
                        }
                    }

                    // hls is kept as the remote path alongside the local one, so the item carries
                    // both.
                    String remoteVideoPath = null;
                    if (cvItem.get("hls") != null) {
                        remoteVideoPath = cvItem.getAsString("hls");
                    }

                    String imageLocal = null;
                    if (cvItem.get("snapshotLocalURL") != null) {
                        imageLocal = cvItem.getAsString("snapshotLocalURL");
                    }

                    String imageRemoteOriginal = null;
                    if (cvItem.get("snapshotImageURL600") != null) {
                        imageRemoteOriginal = cvItem.getAsString("snapshotImageURL600");
                    }

                    float duration = 0;
                    if (cvItem.get("durationSeconds") != null) {
                        duration = cvItem.getAsFloat("durationSeconds");
                    }

                    String mongoId = null;
                    if (cvItem.get("mongoID") != null) {
                        mongoId = cvItem.getAsString("mongoID");
                    }

                    String title = null;
                    if (cvItem.get("title") != null) {
                        title = cvItem.getAsString("title");
                    }

                    // For a single-record row the local id is the _id alias of recordID, since
                    // that projection has no record_id.
                    PlayListData.PlayListItem item = new PlayListData.PlayListItem(contentType, localVideoPath, remoteVideoPath, imageLocal, imageRemoteOriginal, duration,
                            getContentLocalId(cvItem, contentType),
                            mongoId,
                            title,
                            originalSound,
                            status);
                    playlistItems.add(item);
                }
            }
            playlistData.setItems(playlistItems);
            playlistData.album = album;
        }
    }

    /**
     * A row with record_id is a record, one with only photo_id is a photo, and anything else,
     * including the single-record projection, defaults to record.
     */
    private String getContentType(ContentValues item) {
        if (item != null) {
            if (item.get("record_id") != null) {
                return "record";
            } else if (item.get("photo_id") != null) {
                return "photo";
            }
        }
        return "record";
    }

    /**
     * Only a record whose original_sound equals 1 yields true; photos, a null type or a missing
     * column yield false.
     */
    private boolean getContentOriginalSound(ContentValues cv, String contentType) {
        if (contentType != null && cv != null) {
            if (contentType.equals("record")) {
                if (cv.get("original_sound") != null) {
                    int originalSound = cv.getAsInteger("original_sound");
                    return originalSound == 1;
                }
            } else if (contentType.equals("photo")) {

            }
        }
        return false;
    }

    /**
     * Records prefer record_id and fall back to _id; photos use photo_id; a null type or row gives
     * 0.
     */
    private int getContentLocalId(ContentValues cv, String contentType) {
        if (contentType != null && cv != null) {
            if (contentType.equals("record")) {
                return cv.containsKey("record_id") && cv.get("record_id")!= null?
                        cv.getAsInteger("record_id")
                        : cv.getAsInteger("_id");
            } else if (contentType.equals("photo")) {
                return cv.getAsInteger("photo_id");
            }
        }
        return 0;
    }

    /**
     * null when run() set no fault, otherwise the stored code, 555.
     */
    public Integer getFault() {
        return this.fault ? this.faultCode : null;
    }

    /**
     * Model is a process-wide singleton, so the playlist set in startActivity is state shared with
     * the rest of the app.
     */
    private Model getModel(){
        return Model.getInstance();
    }
}
