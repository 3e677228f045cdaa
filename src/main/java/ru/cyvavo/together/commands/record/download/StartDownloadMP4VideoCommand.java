/*
 * Starts a record's mp4 download. It confirms the record exists locally, makes sure a remote link
 * is known, then passes a DownloadMP4Data job to the bound service and gives the returned id to
 * the downloading controller. A missing link is fetched by running GetRecordDownloadVideoLink
 * inline, and that command may itself start a merge on the server. The remote steps set
 * canBeDelayed along their exits.
 */
package ru.cyvavo.together.commands.record.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.google.common.eventbus.EventBus;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.DownloadMP4Data;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.model.database.Contract;

public class StartDownloadMP4VideoCommand extends BaseRecordDownloadCommand {
	
	protected EventBus eventBus = TogetherApplication.getInstance().eventBus;
	
	public StartDownloadMP4VideoCommand(InternalData download, UploadCommandStatusCallback internalCallback) {
		super(download, internalCallback);
	}

	@Override
	public void run() {
		TLog.d(this, "Starting the download logic for record:", getRecordId());

		boolean local = startLocally();
		// The remote step runs only when the local record exists; otherwise run reports (false,
		// false).
		boolean remote = !local ? false : startRemotely();
		
		completeExecution(local, remote);
	}
	
	private boolean startRemotely() {
		if (!isNetworkSuitable()) { 
			TLog.e(this, "Network is not suitable");
			
			canBeDelayed = true;
			
			return false;
		}
		
		if(checkDownloadIsBlocked()) {
			TLog.d(this, "Downloading task is blocked");

			canBeDelayed = true;

			return false;
		}
		
		if (getMongoId() == null || getMongoId().isEmpty()) {
			TLog.e(this, "Can't find record mongoId");

			canBeDelayed = true;
			
			return false;
		}
		
		if (isKilled) {
			TLog.d(this, "Handle interrupt with intention to delay:", intentionToDelay);
			
			canBeDelayed = intentionToDelay;
			
			return false;
		}
		
		if (getRemoteDownloadLink() == null || getRemoteDownloadLink().isEmpty()) {
			TLog.d(this, "Trying to get download link");
			
			// Set before the nested lookup, so a failure inside it returns with this command left
			// delayable.
			canBeDelayed = true;
			
			IUploadCommand command = new GetRecordDownloadVideoLink(getInternalData(), null);
			
			command.run();
			
			// The nested command works on this command's internal data, which is read back as
			// RecordData for the error code and the link.
			RecordData commandData = (RecordData) command.getInternalData();
			
			if (!command.getIsCompleted()) {
				TLog.d(this, "Failed to get download link. Try later.");
				
				// 612: the video is not available
				if (commandData != null && commandData.getErrorCode() == 612) {
					TLog.e(this, "Terminate the command forever!");
					
					// The error code comes from the merge step the lookup may have run. On 612 the
					// controller is told of the error, while this run still returns false.
					app.downloadingController.onError(getRecordId(), 0);
				}
				
				return false;
			}
			
			if (commandData != null) {
				setRemoteDownloadLink(commandData.getRemoteDownloadLink());
			}
		}
		
		return startDownloading();
	}

	private boolean startDownloading() {
		if (isKilled) {
			TLog.d(this, "Handle interrupt with intention to delay:", intentionToDelay);
			
			canBeDelayed = intentionToDelay;
			
			return false;
		}
		
		if (getRemoteDownloadLink() == null || getRemoteDownloadLink().isEmpty()) {
			TLog.d(this, "No download link");

			return false;
		}
		
		// Without a bound service no job is queued, and canBeDelayed keeps whatever value earlier
		// steps gave it.
		if (!app.getBound()) {
			return false;
		}
		
		DownloadMP4Data commandData = new DownloadMP4Data(1, getRecordId(), getRemoteDownloadLink(), 0d);
		
		// The binding is released right after uploadData, so it is held only for the call that
		// queues the job.
		long id = app.acquireBinding().uploadData(14, 1, commandData);

		app.releaseBinding();
		
		app.downloadingController.switchDownloadCommand(getRecordId(), id);
		
		canBeDelayed = false;
		
		return true;
	}

	private boolean startLocally() {
		// A record id of -1 skips the lookup, so such a command never goes remote.
		return getRecordId() != -1 && checkItemExists();
	}

	private boolean checkItemExists() {
		boolean found = false;
		ContentResolver cr = getContentResolver();
		
		Cursor cursor = cr.query(ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, getRecordId()), null, null, null, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				found = true;
			}
			
			cursor.close();
		}
		
		return found;
	}
	
	private boolean checkDownloadIsBlocked() {
		ContentResolver cr = getContentResolver();
		
		Cursor cursor = cr.query(ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, getRecordId()), null, null, null, null);
		
		ContentValues cv = new ContentValues();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				DatabaseUtils.cursorRowToContentValues(cursor, cv);
			}
			
			cursor.close();
		}
		
		Integer state = cv.getAsInteger("downloadState");
		
		// Blocked only when the row exists and its downloadState is 5; a missing row or a null
		// column counts as not blocked.
		return state != null ? state == 5 : false;
	}
	
    @Override
    public int getCommandDataType() {
        return 1;
    }
    
    @Override
	public int getCommandActionType() {
		return 7;
	}
}
