/*
 * Decides whether an album's video should be downloaded and hands the download to the bound
 * service. run first checks locally that the album id is set and its row exists. It then checks
 * the network, the blocking downloadState, the mongoId and the kill flag, and fetches a link
 * through GetAlbumDownloadVideoLink when none is held. If the stored copy is at least as new as
 * the server's processed time and its file still exists, the album is marked and a message is sent
 * instead of downloading. canBeDelayed is set on each exit path of the remote step.
 */
package ru.cyvavo.together.commands.album.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.text.ParseException;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.R;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.DownloadMP4Data;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.utils.ConvertDataUtil;
import ru.cyvavo.together.utils.FileUtils;

/**
 * A class checking the conditions for downloading an album's video and starting the download command
 */
public class StartDownloadMP4AlbumCommand extends BaseAlbumDownloadCommand {
    public StartDownloadMP4AlbumCommand(InternalData internalData, UploadCommandStatusCallback callback) {
        super(internalData, callback);
    }

    @Override
    public void run() {
        TLog.d(this, "Starting the download logic for album:", getAlbumLocalId());

        // The remote step runs only after the local check passes; completeExecution receives the
        // local result and then the remote one.
        boolean localSuccess = startLocally();
        if (!localSuccess) {
            completeExecution(localSuccess, false);
        } else {
            boolean remoteSuccess = startRemotely();
            completeExecution(localSuccess, remoteSuccess);
        }
    }

    private boolean startLocally() {
        boolean success = false;
        if (getAlbumLocalId() != -1 && checkItemExists()) {
            success = true;
        }
        return success;
    }

    private boolean startRemotely() {
        boolean success = false;

        if (!isNetworkSuitable()) {
            TLog.e(this, "Network is not suitable");

            // Lack of network, a blocked download and a missing mongoId all return false with
            // canBeDelayed set to true.
            canBeDelayed = true;
            return success;
        }

        // The download counts as blocked when the album row's downloadState is 5.
        if (checkDownloadIsBlocked()) {
            TLog.d(this, "Downloading task is blocked");
            canBeDelayed = true;
            return success;
        }

        if (getAlbumMongoId() == null || getAlbumMongoId().isEmpty()) {
            TLog.e(this, "Can't find album mongoId");
            canBeDelayed = true;
            return success;
        }

        // Check interrupts
        if (isKilled) {
            TLog.d(this, "Handle interrupt with intention to delay:", intentionToDelay);

            // When killed, canBeDelayed copies intentionToDelay instead of being forced to true.
            canBeDelayed = intentionToDelay;
            return success;
        }

        // Get download link
        if (getRemoteDownloadLink() == null || getRemoteDownloadLink().isEmpty()) {
            TLog.d(this, "Trying to get download link");

            // canBeDelayed is set to true before the fetch, so every failure on this branch keeps
            // it true. Only the no-need branch and a started download clear it.
            canBeDelayed = true;
            IUploadCommand getLinkCmd = new GetAlbumDownloadVideoLink(getInternalData(), null);
            getLinkCmd.run();
            if (!getLinkCmd.getIsCompleted()) {
                TLog.d(this, "Failed to get download link. Try later.");
                return success;
            }
            AlbumData getLinkData = (AlbumData) getLinkCmd.getInternalData();
            if (getLinkData != null) {
                // The link is copied even when it is null or empty; startDownloading then returns
                // false and canBeDelayed stays true.
                setRemoteDownloadLink(getLinkData.getRemoteDownloadLink());

                // Prevent download if the newest version exists on user's phone
                if (checkDownloadIsUnnecessary(getLinkData.getProcessedTime())) {
                    TLog.d(this, "Prevent downloading album as user already has the newest version on the phone memory");

                    ContentValues cv = new ContentValues();
                    // The album row gets downloadState 4, and the controller receives the no-need
                    // message through onError for this album.
                    cv.put("downloadState", 4);
                    int updated = getContentResolver().update(Contract.ALBUM_CONTENT_URI, cv, "albumID=?",
                            new String[]{String.valueOf(getAlbumLocalId())});
                    TLog.d(this, "Album status changed ", updated == 1);

                    // Send message
                    app.downloadingAlbumsController.onError(getAlbumLocalId(), R.string.message_no_need_download_album);

                    canBeDelayed = false;
                    return success;
                }
            }
        }

        success = startDownloading();
        return success;
    }

    private boolean checkDownloadIsUnnecessary(double albumProcessedTime) {
        // needDownload starts as true, so a missing row, empty columns or a parse failure all lead
        // to a download.
        boolean needDownload = true;
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, getAlbumLocalId()),
                null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String lastDownloadedTimestamp = c.getString(c.getColumnIndex("downloaded"));
                String lastDownloadedPath = c.getString(c.getColumnIndex("videoUrl"));
                if (lastDownloadedTimestamp != null && !lastDownloadedTimestamp.isEmpty() &&
                        lastDownloadedPath != null && !lastDownloadedPath.isEmpty()) {
                    try {
                        long lastDownloadedTime = ConvertDataUtil.sqlLiteDateFormat.parse(lastDownloadedTimestamp).getTime();
                        // The processed time is multiplied by 1000 to compare with getTime
                        // milliseconds. A processed time of 1000.5 becomes 1000500; a stored
                        // timestamp parsing to 1000600 means the copy is newer and no download is
                        // needed.
                        if (albumProcessedTime * 1000 > lastDownloadedTime) {
                            needDownload = true;
                        } else {
                            needDownload = false;
                        }
                    } catch (ParseException e) {
                        TLog.e(this, "Can't parse last downloaded date", lastDownloadedTimestamp);
                    }
                }
                if (!needDownload) {
                    // Check if old file still exists on the filesystem
                    boolean fileExists = FileUtils.checkFileExist(lastDownloadedPath);
                    if (!fileExists){
                        needDownload = true;
                    }
                }
            }
            c.close();
        }
        return !needDownload;
    }

    private boolean startDownloading(){
        boolean success = false;

        // The kill flag is checked again right before the hand-off, since the link fetch may take
        // time.
        if (isKilled) {
            TLog.d(this, "Handle interrupt with intention to delay:", intentionToDelay);
            canBeDelayed = intentionToDelay;
            return success;
        }

        if (getRemoteDownloadLink() == null || getRemoteDownloadLink().isEmpty()) {
            TLog.d(this, "No download link");
            return success;
        }

        // When the service is not bound, the method returns false and canBeDelayed keeps the value
        // set earlier.
        if (app.getBound()) {
            DownloadMP4Data downloadData = new DownloadMP4Data(2,
                    getAlbumLocalId(), getRemoteDownloadLink(), getProcessedTime());
            // The binding is acquired for this single call and released right after it, and the
            // returned command id is passed to the controller for this album.
            long downloadCmdId = app.acquireBinding().uploadData(14,
                    1, downloadData);
            app.releaseBinding();
            app.downloadingAlbumsController.switchDownloadCommand(getAlbumLocalId(), downloadCmdId);

            canBeDelayed = false;
            success = true;
        }
        return success;
    }

    private boolean checkItemExists() {
        boolean exists = false;
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, getAlbumLocalId()),
                null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                exists = true;
            }
            c.close();
        }
        return exists;
    }

    private boolean checkDownloadIsBlocked() {
        ContentValues cv = new ContentValues();
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, getAlbumLocalId()),
                null,null,null,null);
        if (c != null) {
            if (c.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(c, cv);
            }
            c.close();
        }
        Integer downloadState = cv.getAsInteger("downloadState");
        // A missing row or a null downloadState counts as not blocked.
        return downloadState!=null ? (downloadState == 5) : false;
    }

    @Override
    public int getCommandDataType() {
        return 2;
    }

    @Override
    public int getCommandActionType() {
        return 7;
    }
}
