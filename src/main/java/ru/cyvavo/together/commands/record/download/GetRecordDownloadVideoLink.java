/*
 * Asks the server for a record's mp4 download link and acts on the reported merge status: it
 * stores the link, starts a merge on the server, or reports failure. run sends one synchronous
 * GET, maps the body to GetDownloadLinkResponse, and finishes each path with a completeExecution
 * call.
 */
package ru.cyvavo.together.commands.record.download;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.model.gson.download.GetDownloadLinkResponse;

public class GetRecordDownloadVideoLink extends BaseRecordDownloadCommand {

	public GetRecordDownloadVideoLink(InternalData download, UploadCommandStatusCallback internalCallback) {
		super(download, internalCallback);
	}

	@Override
	public void run() {
		TLog.d(this, "Retrieving mp4 video URL" );
		
		// Cleared up front, so no exit of this command, early returns included, is marked as
		// delayable.
		canBeDelayed = false;
		
		if (!isNetworkSuitable()) {
			TLog.e(this, "Network is not suitable");
			completeExecution(false, false);
			return;
		}
		
		if (getMongoId() == null || getMongoId().isEmpty()) {
			TLog.e(this, "Can't find record mongoId");
			completeExecution(false, false);
			return;
		}
		
		try {
			HttpClient client = getHttpClient();
			HttpGet  get = createHttpGet(getServerUrl() + getMethod());
			
			HttpResponse response = client.execute(get);
			
			GetDownloadLinkResponse result = (GetDownloadLinkResponse) getMappedResponse (response, GetDownloadLinkResponse.class);
			
			if (result == null) {
				completeExecution(false, false);
				return;
			}
			
			if (result.mergeStatus != null) {
				TLog.d(this, "Merge status is ", result.mergeStatus);
				
				// When the status is available, a non-empty link is stored and the run reports
				// (true, true); an empty link logs the server message and reports (true, false).
				if (result.mergeStatus.equals("available")) {
					if (result.downloadLink != null && !result.downloadLink.isEmpty()) {
						TLog.d(this, "Record remote video URL to download is", result.downloadLink);

						setRemoteDownloadLink(result.downloadLink);

						completeExecution(true, true);
					} else {
						TLog.d(this, "Error while getting record data: " + result.message);

						completeExecution(true, false);
					}
				} else if (result.mergeStatus.equals("not_available")) {
					
					TLog.d(this, "Send command to create mp4 file on server side");
					
					// run is called directly on this command's internal data, so the merge request
					// finishes on this thread before getIsCompleted is read.
					IUploadCommand command = new StartMergeMP4Command(getInternalData(), null);
					
					command.run();
					
					// set the right download url
					if (command.getIsCompleted()) {
						RecordData commandData = (RecordData) command.getInternalData();
						
						String downloadLink = commandData.getRemoteDownloadLink();
						
						if (downloadLink != null && !downloadLink.isEmpty()) {
							TLog.d(this, "Record remote video URL to download is", downloadLink);
	
							setRemoteDownloadLink(downloadLink);
						}
							
						// Reached even when the merge result carried no link; the stored link then
						// stays as it was.
						completeExecution(true, true);
					} else {
						completeExecution(false, false);
					}
				} else if (result.mergeStatus.equals("merge_queued")) {
					// A queued merge reports (true, true) without storing a link, so callers must
					// still check for an empty link.
					completeExecution(true, true);
				} else {
					completeExecution(false, false);
				}
			} else {
				completeExecution(false, false);
			}
		} catch (Exception e) {
			TLog.e(this, TLog.getStackTraceString(e));
			
			completeExecution(true, false);
		}
	}
}
