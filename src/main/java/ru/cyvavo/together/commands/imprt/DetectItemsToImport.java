/*
 * Finds device photos and videos taken after the last known import point and stores them on the
 * shared model, where AutoSplitToAlbumsCommand clusters them. run calls detect, which first works
 * out a cutoff time in getLastTimeInApp. It then queries MediaStore for videos and then photos
 * newer than the cutoff, turns each row into an ItemToImport, and saves the results and their
 * counts. getLastTimeInApp also stores the current time as the last import-asked time, so each run
 * moves the next cutoff forward.
 */
package ru.cyvavo.together.commands.imprt;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseArray;

import java.text.ParseException;
import java.util.Calendar;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.vo.ItemToImport;
import ru.cyvavo.together.utils.ConvertDataUtil;

public class DetectItemsToImport extends BaseImportCommand {
	
	/**
	 * Video columns read for each row; ConvertDataUtil.convertVideoContentValues turns them into
	 * an ItemToImport.
	 */
	protected static final Uri VIDEO_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	protected static final String[] VIDEO_PROJECTION = new String[] {
        "_id",
        android.provider.MediaStore.Video.Media.DATA,
        android.provider.MediaStore.Video.Media.DURATION, 
        android.provider.MediaStore.Video.Media.DATE_TAKEN, 
        android.provider.MediaStore.Video.Media.LATITUDE, 
        android.provider.MediaStore.Video.Media.LONGITUDE,
        android.provider.MediaStore.Video.Media.ALBUM,
	};
        protected static final Uri PHOTO_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	protected static final String[] PHOTO_PROJECTION = new String[] {
        "_id",
        android.provider.MediaStore.Images.Media.DATA, 
        android.provider.MediaStore.Images.Media.DATE_TAKEN, 
        android.provider.MediaStore.Images.Media.LATITUDE, 
        android.provider.MediaStore.Images.Media.LONGITUDE,
        android.provider.MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
	};
	/**
	 * Both sorts are newest first by date taken. The order is lost once rows go into SparseArrays
	 * keyed by contentId, which iterate in ascending key order.
	 */
	protected static final String PHOTO_SORT_ORDER = android.provider.MediaStore.Video.Media.DATE_TAKEN + " DESC";
	protected static final String VIDEO_SORT_ORDER = android.provider.MediaStore.Video.Media.DATE_TAKEN + " DESC";

	public DetectItemsToImport(InternalData internalData, UploadCommandStatusCallback callback) {
		super(internalData, callback);
	}

	@Override
	public void run() {
		// detect always returns true, so the command always reports local success.
		boolean localSuccess = detect();		
		completeExecution(localSuccess, true);
	}
	
	private boolean detect() {
		Cursor c = null;
		long lastTimeInApp = getLastTimeInApp();
		SparseArray<ItemToImport> videoItems = new SparseArray<ItemToImport>();
		SparseArray<ItemToImport> photoItems = new SparseArray<ItemToImport>();
		// A video must be taken after the cutoff, be larger than 100000 bytes, not end in .ts, and
		// not lie under a together/albums/ path. The % in the LIKE patterns is a wildcard.
		c = getContentResolver().query(VIDEO_CONTENT_URI, VIDEO_PROJECTION, 
				MediaStore.Video.Media.DATA+" NOT like ? and "+MediaStore.Video.Media.DATA+" NOT like ? and "+android.provider.MediaStore.Video.Media.DATE_TAKEN + " > ? and "+android.provider.MediaStore.Video.Media.SIZE + "> ?", 
				new String[]{"%.ts", "%together/albums/%", String.valueOf(lastTimeInApp), String.valueOf(100000)},
				VIDEO_SORT_ORDER);
		if (c!=null) {
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, cv);
				ItemToImport item = ConvertDataUtil.convertVideoContentValues(cv);
				// Rows the converter returns as null are skipped, and a repeated contentId
				// replaces the earlier entry.
				if (item!=null) videoItems.put(item.contentId, item);
			}
			c.close();
		}
		int numVideos = videoItems.size();
		setNumVideosToImport(numVideos);
		// Replaces any earlier selection, even with an empty array; AutoSplitToAlbumsCommand stops
		// early when this is empty.
		model.importRecords.autoSelectedVideos = videoItems;		
                TLog.d(this, "Num videos to import", numVideos);
		
		// Photos are filtered only by date taken, with no size or path exclusions.
		c = getContentResolver().query(PHOTO_CONTENT_URI, PHOTO_PROJECTION, 
				android.provider.MediaStore.Images.Media.DATE_TAKEN + "> ?", 
				new String[]{String.valueOf(lastTimeInApp)},
				PHOTO_SORT_ORDER);
		if (c!=null) {
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, cv);
				ItemToImport item = ConvertDataUtil.convertMediaStorePhotoContentValues(cv);
				if (item!=null) photoItems.put(item.contentId, item);
			}
			c.close();
		}
		int numPhotos = photoItems.size();
		setNumPhotosToImport(numPhotos);
		model.importRecords.autoSelectedPhotos = photoItems;
                TLog.d(this,"Num photos to import", numPhotos);
		
		return true;
	}
	/**
	 * Returns the cutoff in epoch milliseconds: the largest of the stored last-asked time, the
	 * newest record and photo dates for the signed-in user, and lastTimeRecordCut.
	 */
	private long getLastTimeInApp() {
		// get the date of the most recent video and photo in the app
		long maxTimeInSettings = model.importRecords.getLastTimeImportAsked();
		long maxTime = maxTimeInSettings;
		// The aggregate expression serves as both the projection and the result column name, so
		// getColumnIndex finds it by the same text.
		String selection = "max(date)";
		Cursor c = getContentResolver().query(Contract.RECORD_CONTENT_URI, new String[]{selection}, "userID=?", new String[]{String.valueOf(model.auth.getUserLocalId())}, null);
		if (c!=null) {
			if (c.moveToFirst()) {
				try {
					String time = c.getString(c.getColumnIndex(selection));
					if (time != null) {
						// This assigns rather than takes the max, so it can drop below the
						// settings value; the floor applied at the end restores that value.
						maxTime = ConvertDataUtil.sqlLiteDateFormat.parse(time).getTime();
					}
				} catch (ParseException e) { 
                                    e.printStackTrace(); 
                                }
			}
			c.close();
		}
		c = getContentResolver().query(Contract.PHOTO_CONTENT_URI, new String[]{selection}, "userID=?", new String[]{String.valueOf(model.auth.getUserLocalId())}, null);
		if (c!=null) {
			if (c.moveToFirst()) {
				try {
					String time = c.getString(c.getColumnIndex(selection));
					if (time != null) {
						maxTime = Math.max(maxTime, ConvertDataUtil.sqlLiteDateFormat.parse(time).getTime());
					}
				} catch (ParseException e) { 
                                    e.printStackTrace(); }
			}
			c.close();
		}
                TLog.d(this,"Last photo/video time in the app ", maxTime);
		maxTime = Math.max(maxTime, model.importRecords.lastTimeRecordCut);
		// Makes sure the result is never earlier than the stored setting read at the start.
		if (maxTime<=maxTimeInSettings) {
			maxTime = maxTimeInSettings;
		}
		// The setting read above is overwritten with the current time, so the next detection's
		// cutoff starts no earlier than this moment.
		model.importRecords.setLastTimeImportAsked(Calendar.getInstance().getTimeInMillis(), true);
		return maxTime;
	}

	@Override
	public int getCommandActionType() {
		return 2;
	}

}
