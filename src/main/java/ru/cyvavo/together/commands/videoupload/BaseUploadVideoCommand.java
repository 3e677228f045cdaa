/*
 * Base for the video-upload commands. run() calls BaseUploadCommand.run and then runInternal
 * unless the upload data state is ERROR. It also gives subclasses helpers that read and update the
 * record row through the content resolver, turn chunk progress into a total, and check the
 * record's uploadState.
 */
package ru.cyvavo.together.commands.videoupload;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.ChunkData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.UploadRecordData;
import ru.cyvavo.together.model.database.Contract;

public class BaseUploadVideoCommand extends BaseUploadCommand {

	/**
	 * recordID is aliased to _id in the projection; findRecordData copies these columns by name.
	 */
	private static String[] recordProjection = new String[] {
		"recordID as _id",
		"mongoID",
		"title",
		"localVideoPath",
		"status"
	};
	
	public BaseUploadVideoCommand() {
		super();
	}	
	
	public BaseUploadVideoCommand(InternalData uploadData) {
		super(uploadData);		
	}
	
	public BaseUploadVideoCommand(UploadRecordData uploadData, UploadCommandStatusCallback callback) {
		super(uploadData, callback);
	}

	@Override
	public int getCommandActionType() {
		return 0;
	}

	@Override
	public int getCommandDataType() {
		return 0;
	}
	
	@Override
	public void run() {
		super.run();
		if (getUploadData().state.equals("ERROR")) {
			TLog.e(this, "Error state recieved, skipping command");
		}
		else
			runInternal();
	}
	
	protected void runInternal() {}
	
	/**
	 * internalData is cast, so a command built with a non-UploadRecordData InternalData throws
	 * ClassCastException here.
	 */
	protected UploadRecordData getUploadData() {
		return (UploadRecordData)this.internalData;
	}
	
	protected ContentValues findRecordData() {
		ContentValues cv = null;
		// A record id of -1 or missing upload data skips the query, and null is returned.
		if (getUploadData()!=null && getUploadData().getRecordId()!=-1) {
			Cursor c = getContentResolver().query(ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, getUploadData().getRecordId()),
												  recordProjection, null, null, null);
				
			if (c!=null) {
				if (c.moveToFirst()) {
					cv = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, cv);
				}
				c.close();
			}
		}
		// Logs both the null and the empty case; callers must still check the result.
		if (cv==null || cv.size()==0) {
			TLog.e(this, "Failed to find ContentValues for record id =",
					(getUploadData()==null ? "upload data is empty" : getUploadData().getRecordId()));
		}
		return cv;
	}
	
	protected void updateUploadState(int newStatus) {
		ContentValues cv = new ContentValues();
		cv.put("uploadState", newStatus);
		
		// Updates by recordID; success is logged only when exactly one row changed, and any other
		// count passes silently.
		int updated = getContentResolver().update(Contract.RECORD_CONTENT_URI, cv, "recordID=?", new String[]{Integer.toString(getUploadData().getRecordId())});
		if (updated==1) {
			TLog.d(this, "uploadState updated locally with value:", newStatus);
		}

	}
	
	/**
	 * Uploaded chunks add their full progressProportion; others add a truncated share, e.g.
	 * proportion 40 at 55% gives (int)22.0 = 22. Truncating each chunk can keep the total below
	 * the sum of the proportions.
	 */
	protected int calculateTotalProgress() {
		int totalProgress = 0;
		
		for(int i=0;i<getUploadData().chunks.size();i++) {
			ChunkData chunk = getUploadData().chunks.get(i);
			if (chunk.uploaded)
				totalProgress+=chunk.progressProportion;
			else
				totalProgress+=(int)((float)chunk.uploadProgress/100f*chunk.progressProportion);
		}
			
		return totalProgress;
	}
	
	protected boolean checkUploadIsBlocked() {
		Cursor c = getContentResolver().query(ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, getUploadData().getRecordId()),
				  null, null, null, null);		
		ContentValues cv = new ContentValues();
		
		if (c!=null) {
			if (c.moveToFirst()) {
				DatabaseUtils.cursorRowToContentValues(c, cv);
			}
			c.close();
		}

		Integer uploadState = cv.getAsInteger("uploadState");
		// True only when the row exists and uploadState equals 5; a missing row or a null column
		// gives false.
		return uploadState!=null ? uploadState.intValue()==5 : false;
	}

}
