/*
 * Asks the server for an album's video download link with a GET to the server URL plus getMethod,
 * and maps the reply to GetDownloadLinkResponse. The mergeStatus field picks the outcome.
 * "available" stores the link and processed time. "not_available" runs StartMergeAlbumMP4Command
 * synchronously on the same internal data and copies any link it produced. "merge_queued"
 * completes without a link, and any other status or a null reply fails. Results are left in
 * albumData for callers such as StartDownloadMP4AlbumCommand, which read them once run returns.
 */
package ru.cyvavo.together.commands.album.download;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.gson.download.GetDownloadLinkResponse;

/**
 * A class retrieving the remote download link of an album's video from the server
 */
public class GetAlbumDownloadVideoLink extends BaseAlbumDownloadCommand {

    public GetAlbumDownloadVideoLink(final InternalData albumData, final UploadCommandStatusCallback callback) {
        super(albumData, callback);
    }

    @Override
    public void run() {
        TLog.d(this, "Retrieving album remote video URL");

        // Both checks happen before any network request; getAlbumMongoId may itself query the
        // local album table.
        if (!isNetworkSuitable()) {
            TLog.e(this, "Network is not suitable");
            completeExecution(false, false);
            return;
        }
        if (getAlbumMongoId() == null || getAlbumMongoId().isEmpty()) {
            TLog.e(this, "Can't find album mongoId");
            completeExecution(false, false);
            return;
        }

        try {
            HttpClient client = getHttpClient();
            HttpGet httpGet = createHttpGet(getServerUrl() + getMethod());
            HttpResponse response = client.execute(httpGet);
            GetDownloadLinkResponse result = (GetDownloadLinkResponse) getMappedResponse(response,
                    GetDownloadLinkResponse.class);

            // A null mapped reply, a missing mergeStatus and an unknown status all end with
            // completeExecution(false, false).
            if (result == null) {
                completeExecution(false, false);
            } else if (result.mergeStatus != null) {
                TLog.d(this, "Merge status is ", result.mergeStatus);
                // "available" with a link stores the link and the processed time. Without a link,
                // it completes with the server's message if one is sent, otherwise as failed.
                if (result.mergeStatus.equals("available")) {
                    if (result.downloadLink != null && !result.downloadLink.isEmpty()) {
                        TLog.d(this, "Album remote video URL to download is", result.downloadLink);

                        setRemoteDownloadLink(result.downloadLink);
                        setProcesedTime(result.albumProcessedTime);
                        completeExecution(true, true);
                    } else
                        if (result.message != null) {
                            TLog.d(this, "Error while getting album data: " + result.message);
                            completeExecution(true, false);
                    } else {
                        completeExecution(false, false);
                    }
                } else if (result.mergeStatus.equals("not_available")) {
                    TLog.d(this, "Send command to create mp4 file on server side");

                    // The merge command gets a null callback and runs on this thread, and its
                    // getIsCompleted result picks the outcome here. A completed merge that
                    // returned no link still ends with (true, true), leaving the link empty for
                    // the caller.
                    IUploadCommand mergeCmd = new StartMergeAlbumMP4Command(getInternalData(), null);
                    mergeCmd.run();
                    if (mergeCmd.getIsCompleted()){

                        AlbumData mergeData = (AlbumData)mergeCmd.getInternalData();
                        String link = mergeData.getRemoteDownloadLink();
                        if (link !=null && !link.isEmpty()) {
                            TLog.d(this, "Album remote video URL to download is", link);
                            setRemoteDownloadLink(link);
                            setProcesedTime(mergeData.getProcessedTime());
                        }
                        completeExecution(true, true);
                    }else{
                        completeExecution(false, false);
                    }

                } else if (result.mergeStatus.equals("merge_queued")) {
                    // "merge_queued" ends with (true, true) but stores no link, so a caller sees
                    // an empty link after this run.
                    completeExecution(true, true);
                } else {
                    completeExecution(false, false);
                }
            } else {
                completeExecution(false, false);
            }
        } catch (Exception e) {
            // Exceptions are logged and end the command as failed.
            TLog.e(this, TLog.getStackTraceString(e));
            completeExecution(false, false);
        }
    }

}
