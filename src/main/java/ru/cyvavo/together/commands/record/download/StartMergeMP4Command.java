/*
 * Asks the server to prepare the record's merged mp4 with one POST. It stores the result code in
 * the record data and, for code 0, the returned link. Only code 612 makes the run report (true,
 * false); every other code, listed or not, reports (true, true). Failures before the request
 * report (false, false), and exceptions report (true, false).
 */
package ru.cyvavo.together.commands.record.download;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.gson.download.CreateDownloadLinkResponse;

public class StartMergeMP4Command extends BaseRecordDownloadCommand {

	public StartMergeMP4Command(InternalData download, UploadCommandStatusCallback internalCallback) {
		super(download, internalCallback);
	}

	@Override
	public void run() {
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
		
		boolean completed = true;
		
		try {
			HttpClient client = getHttpClient();
			HttpPost post = getHttpPost();
			
			HttpResponse response = client.execute(post);
			
			CreateDownloadLinkResponse result = (CreateDownloadLinkResponse) getMappedResponse (response, CreateDownloadLinkResponse.class);
			
			if (result == null) {
				completeExecution(false, false);
				return;
			}

			// Stored before the switch, so a caller that reads this data back, such as
			// StartDownloadMP4VideoCommand, can see 612.
			setErrorCode(result.rc);
			
			switch (result.rc) {
				case 0:
					// Code 0 with an empty link stores nothing and still completes, leaving any
					// earlier link in place.
					if (result.downloadLink != null && !result.downloadLink.isEmpty()) {
						TLog.d(this, "Record remote video URL to download is", result.downloadLink);

						setRemoteDownloadLink(result.downloadLink);
					}
					break;
				case 612:
					TLog.d(this, "Video is not available");
					
					completed = false;
					break;
				case 615:
					TLog.d(this, "Transcoding is still in progress");
					
					break;
				case 613:
					TLog.d(this, "Task to merge file already exists");
					
					break;
				case 616:
					TLog.d(this, "Can't find the video on server side");

					break;
			}
			
			completeExecution(true, completed);
		} catch (Exception e) {
			TLog.e(this, TLog.getStackTraceString(e));
			
			completeExecution(true, false);
		}
	}
}
