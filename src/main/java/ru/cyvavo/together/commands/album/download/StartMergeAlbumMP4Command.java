/*
 * Posts a merge request for the album's video through getHttpPost and maps the reply to
 * CreateDownloadLinkResponse. Return code 0 with a non-empty link stores the link in albumData.
 * Other codes, whether listed or not, only log or do nothing, and every parsed reply ends with
 * completeExecution(true, true). canBeDelayed is cleared first, so it is false on every exit.
 */
package ru.cyvavo.together.commands.album.download;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.gson.download.CreateDownloadLinkResponse;

/**
 * A class providing POST method to merge videos on the server for albums
 */
public class StartMergeAlbumMP4Command extends BaseAlbumDownloadCommand {

    public StartMergeAlbumMP4Command(final InternalData albumData, final UploadCommandStatusCallback callback) {
        super(albumData, callback);
    }

    @Override
    public void run() {
        canBeDelayed = false;

        if (!isNetworkSuitable()) {
            TLog.e(this, "Network is not suitable");
            completeExecution(false, false);
            return;
        }
        // The mongoId may be looked up from the local album table by the base class before this
        // check.
        if (getAlbumMongoId() == null || getAlbumMongoId().isEmpty()) {
            TLog.e(this, "Can't find album mongoId");
            completeExecution(false, false);
            return;
        }

        try {
            HttpClient client = getHttpClient();
            HttpPost httpPost = getHttpPost();
            HttpResponse response = client.execute(httpPost);
            CreateDownloadLinkResponse result = (CreateDownloadLinkResponse) getMappedResponse(response,
                    CreateDownloadLinkResponse.class);

            // A null mapped reply is the only failure after the request that is not an exception.
            if (result == null) {
                completeExecution(false, false);
            } else {
                switch (result.rc){
                    case 0:{
                        if (result.downloadLink!=null && !result.downloadLink.isEmpty()) {
                            TLog.d(this, "Album remote video URL to download is", result.downloadLink);
                            setRemoteDownloadLink(result.downloadLink);
                        }
                    } break;
                    case 613:{
                        TLog.d(this, "Task to merge file already exists");
                    } break;
                    case 615:{
                        TLog.d(this, "Transcoding is still in progress");
                    } break;
                    case 616:{
                        TLog.d(this, "Can't find the video on server side");
                    } break;
                }
                completeExecution(true, true);
            }
        } catch (Exception e) {
            TLog.e(this, TLog.getStackTraceString(e));
            // Exceptions end with (true, false), unlike the pre-checks, which end with (false,
            // false).
            completeExecution(true, false);
        }
    }

}
