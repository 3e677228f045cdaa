/*
 * Shared base for the record download commands. It keeps the download link and error code in
 * recordData, finds the record's mongoId, and builds the request path from that id. The accessors
 * allow for null: a command with no recordData reads a null link and error code 0, and its writes
 * are dropped. getMongoId falls back to the records table and caches any value it finds through
 * setMongoId, so later calls, such as the one in getMethod, skip the query.
 */
package ru.cyvavo.together.commands.record.download;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.BaseColumns;

import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.record.BaseRecordCommand;
import ru.cyvavo.together.model.database.Contract;

public class BaseRecordDownloadCommand extends BaseRecordCommand {

	public BaseRecordDownloadCommand() {}

	public BaseRecordDownloadCommand(InternalData download, UploadCommandStatusCallback internalCallback) {
		super(download, internalCallback);
	}

	protected void setRemoteDownloadLink(String remoteDownloadLink) {
		if (recordData != null) {
			recordData.setRemoteDownloadLink(remoteDownloadLink);
		}
	}

	protected String getRemoteDownloadLink() {
		return recordData == null ? null : recordData.getRemoteDownloadLink();
	}
	
	protected void setErrorCode(int errorCode) {
		if (recordData != null) {
			recordData.setErrorCode(errorCode);
		}
	}
	
	protected int getErrorCode() {
		return recordData == null ? 0 : recordData.getErrorCode();
	}
	
    @Override
	protected String getMongoId() {
		String mongoId = super.getMongoId();
		
		// fall back to the value stored in the database and cache it
		if (mongoId == null && getRecordId() != -1) {
			ContentResolver cr = getContentResolver();

			// The query aliases recordID to _id so that the BaseColumns._ID selection matches the
			// record id; only mongoID is read back.
			Cursor cursor = cr.query(Contract.RECORD_CONTENT_URI, new String[] { "recordID as _id", "mongoID" }, BaseColumns._ID + "=?", new String[] { String.valueOf(getRecordId()) }, null);

			if (cursor != null) {

				if (cursor.moveToFirst()) {
					mongoId = cursor.getString(cursor.getColumnIndex("mongoID"));
					
					setMongoId(mongoId);
				}

				cursor.close();
			}
		}
		
		return mongoId;
	}
	
	@Override
	protected String getMethod() {
		return "records/" + getMongoId() + "/download";
	}
	
	@Override
	public int getCommandActionType() {
		return -1;
	}

}
