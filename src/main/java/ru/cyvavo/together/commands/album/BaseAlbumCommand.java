/*
 * Abstract base for album upload commands that keeps the command's data as a typed AlbumData and
 * exposes its album fields through null-tolerant accessors, so code reading and writing them
 * shares that one object. When there is no AlbumData, getters return -1, null or Boolean.TRUE and
 * setters do nothing. It also fills a missing remote mongo id from the local album row, writes
 * local album status through the content resolver, and, when a retranscode is flagged, clears
 * local video state and queues a follow-up command for the album through the app's binding.
 */
package ru.cyvavo.together.commands.album;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;

import java.util.List;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.ItemOfAlbumResponse;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChanges;

abstract public class BaseAlbumCommand extends BaseUploadCommand {

    //request attributes
    public static final String API_KEY_ALBUM = "album";
    /**
     * Request attribute keys for soundtrack fields; the local soundtrack path is sent under the
     * key external_id.
     */
    public static final String API_KEY_SOUNDTRACK_TITLE = "title";
    public static final String API_KEY_SOUNDTRACK_URL = "url";
    public static final String API_KEY_SOUNDTRACK_FILE = "file";
    public static final String API_KEY_SOUNDTRACK_LOCAL_PATH = "external_id";
    public static final String API_KEY_SOUNDTRACK_REMOTE_ID = "soundtrack_id";


    /**
     * Same object as the command's data, kept with its concrete type; null after the no-argument
     * constructor, which is why the accessors below check it.
     */
    protected AlbumData albumData;

    public BaseAlbumCommand() { }

    public BaseAlbumCommand(InternalData data, UploadCommandStatusCallback callbackHandler) {
        super(data, callbackHandler);
        // The cast throws ClassCastException when data is not an AlbumData; a null data passes
        // through and leaves albumData null.
        this.albumData = (AlbumData) data;
    }

    @Override
    public int getCommandDataType() {
        // Fixed data-type code for album commands; the value is not interpreted within this class.
        return 2;
    }

    /**
     * If there is not mongoId in a command, we should query this value using localId.
     */
    protected void ensureAlbumMongoIdByLocalId() {
        // Queries only when a local id exists and the mongo id is null or empty, so a known mongo
        // id is never overwritten.
        if (getAlbumLocalId() != -1 && (getAlbumMongoId()==null || getAlbumMongoId().isEmpty())) {
            Cursor c = getContentResolver().query(
                    ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, getAlbumLocalId()),
                    null,
                    null,
                    null,
                    null
                );
            String mongoId = null;
            if (c != null) {
                if (c.moveToFirst()) {
                    mongoId = c.getString(
                            c.getColumnIndex("mongoId")
                    );
                }
                c.close();
            }
            // Set even when there is no cursor or no row, so in that case an empty mongo id is
            // replaced by null.
            setAlbumMongoId(mongoId);
        }
    }

    // *********************************************************************************
    // Re-transcoding URL.
    // *********************************************************************************

    /**
     * Если установлен setNeedRetranscode(true), данный метод
     * создает команду пересборки альбома и отправляет её в очередь загрузки.
     */
    public void retranscode() {
        // Three gates: API level 18 or higher, the retranscode flag set in AlbumData, and app
        // reporting it is bound; if any fails, nothing changes and the flag stays set.
        if (Build.VERSION.SDK_INT >= 18 && getNeedRetranscodeAlbum() && app.getBound()) {
            TLog.d(this, "Recompose album later");

            // The fresh AlbumData carries only mongo id, local id and title, so record changes and
            // soundtrack data are not sent with the queued command.
            AlbumData data = new AlbumData();
            data.setAlbumMongoId(albumData.getAlbumMongoId());
            data.setAlbumLocalId(albumData.getAlbumLocalId());
            data.setAlbumTitle(albumData.getAlbumTitle());

            // Local state is reset before queuing: videoUrl is cleared, then statusLocal is set to
            // 0 together with an empty locallyTranscodedVideoUrl.
            deleteDownloadedUrlForAlbum();
            setAlbumStatus(0);
            // The binding is acquired only for this single uploadData call and released right
            // after it.
            app.acquireBinding().uploadData(13, 8, data);
            app.releaseBinding();

            // Clearing the flag means a second retranscode call does nothing until the flag is set
            // again.
            setNeedRetranscodeAlbum(false);
        }
    }

    private final void deleteDownloadedUrlForAlbum() {
        ContentValues cv = new ContentValues();
        cv.put("videoUrl", "");

        // Writes an empty string rather than null into videoUrl for rows matching the album's
        // local id.
        this.getContentResolver().update(
                Contract.ALBUM_CONTENT_URI,
                cv,
                "albumID=?",
                new String[]{String.valueOf(getAlbumLocalId())}
        );
    }

    protected void setAlbumStatus(int status) {
        TLog.d(this, "Save album local status", status);
        ContentValues cv = new ContentValues();
        // Every status save also blanks locallyTranscodedVideoUrl, so the stored local transcode
        // URL is cleared whenever the status changes.
        cv.put("statusLocal", status);
        cv.put("locallyTranscodedVideoUrl", "");
        this.getContentResolver().update(
                Contract.ALBUM_CONTENT_URI,
                cv,
                "albumID=?",
                new String[]{String.valueOf(getAlbumLocalId())}
        );
    }

    // *********************************************************************************
    // Album Data Util
    // *********************************************************************************

    protected ContentValues getAlbumCV() {
        // Null when there is no AlbumData; otherwise whatever AlbumData builds as its content
        // values.
        return albumData == null ? null : albumData.getAlbumCV();
    }

    protected int getAlbumLocalId() {
        // -1 is the no-album marker that the prepare steps of the album commands reject.
        return albumData == null ? -1 : albumData.getAlbumLocalId();
    }

    protected void setAlbumLocalId(int albumLocalId) {
        if (albumData != null) {
            albumData.setAlbumLocalId(albumLocalId);
        }
    }

    protected String getAlbumMongoId() {
        return albumData == null ? null : albumData.getAlbumMongoId();
    }

    protected void setAlbumMongoId(String albumId) {
        if (albumData != null) {
            albumData.setAlbumMongoId(albumId);
        }
    }

    protected String getAlbumTitle() {
        return albumData == null ? null : albumData.getAlbumTitle();
    }

    protected void setAlbumTitle(String title) {
        if (albumData != null) {
            albumData.setAlbumTitle(title);
        }
    }

    protected int getAlbumBorder() {
        return albumData == null ? -1 : albumData.getBorderRemoteId();
    }

    protected void setAlbumBorder(int border) {
        if (albumData != null) {
            albumData.setBorderRemoteId(border);
        }
    }

    protected Boolean getLocalOnly() {
        // With no AlbumData the command counts as local-only (TRUE), unlike the other object
        // getters, which return null.
        return albumData == null ? Boolean.TRUE : albumData.getLocalOnly();
    }

    protected void setLocalOnly(Boolean localOnly) {
        // A null argument is ignored, so the stored flag cannot be reset to null through this
        // setter.
        if (albumData != null && localOnly != null) {
            albumData.setLocalOnly(localOnly);
        }
    }

    protected AlbumRecordChanges getRecordsChanges() {
        return albumData == null ? null : albumData.getRecordsChanges();
    }

    protected void setRecordsChanges(AlbumRecordChanges changes) {
        if (albumData != null) {
            albumData.setRecordsChanges(changes);
        }
    }

    protected List<ItemOfAlbumResponse> getLinkedRecords() {
        return albumData == null ? null : albumData.getLinkedREcords();
    }

    protected void setLinkedRecords(List<ItemOfAlbumResponse> linkedRecords) {
        if (albumData != null) {
            albumData.setLinkedRecords(linkedRecords);
        }
    }

    protected String getRemoteSoundId() {
        return albumData == null ? null : albumData.getSoundtrackRemoteId();
    }

    protected void setRemoteSoundId(String remoteSoundId) {
        if (albumData != null) {
            albumData.setSoundtrackRemoteId(remoteSoundId);
        }
    }

    protected String getLocalSoundPath() {
        return albumData == null ? null : albumData.getSoundtrackLocalPath();
    }

    protected void setSoundtrackLocalPath(String localSoundPath) {
        if (albumData != null) {
            albumData.setSoundtrackLocalPath(localSoundPath);
        }
    }

    protected String getSoundtrackTitle() {
        return albumData == null ? null : albumData.getSoundtrackTitle();
    }

    protected void setSoundtrackTitle(String soundtrackTitle) {
        if (albumData != null) {
            albumData.setSoundtrackTitle(soundtrackTitle);
        }
    }

    protected Boolean getIsSoundtrackChanged() {
        // Boxed result that is null when there is no AlbumData.
        return albumData == null ? null : albumData.getIsSoundtrackChanged();
    }

    protected void setIsSoundtrackChanged(boolean isSoundtrackChanged) {
        if (albumData != null) {
            albumData.setIsSoundtrackChanged(isSoundtrackChanged);
        }
    }

    protected Boolean getNeedRetranscodeAlbum() {
        return albumData == null ? null : albumData.getNeedRetranscode();
    }

    protected void setNeedRetranscodeAlbum(boolean need) {
        if (albumData != null) {
            albumData.setNeedRetranscode(need);
        }
    }

    @Override
    protected String getMethod() {
        // API method name for album requests, used by every command that does not override it.
        return "albums";
    }
}
