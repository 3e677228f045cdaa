/*
 * Derives an album status code from its item rows. The constructor stores the current album and
 * downloading statuses; changeCursor copies the cursor rows and recalculateStatus scans them once,
 * tracking whether every item is local, has status 0 or has status 2, and whether any record's
 * uploadState is 3 or 5. It then picks a code from those flags, the stored statuses, the
 * temporary-change flag and network suitability. -1 means no status was derived.
 */
package ru.cyvavo.together.presenters.albumhelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.utils.FileUtils;

public class VideoGroupAlbumStatusHelper
{
	private boolean temporaryStatusChange;
	private int albumStatus = -1;
	private int downloadingStatus = -1;

	public VideoGroupAlbumStatusHelper(int currentAlbumStatus, int currentAlbumDownloadingStatus)
	{
		temporaryStatusChange = false;
		albumStatus = currentAlbumStatus;
		downloadingStatus = currentAlbumDownloadingStatus;
	}

	/**
	 * A null cursor returns -1; an empty cursor returns 0.
	 */
	public int changeCursor(Cursor cursor)
	{
		int newStatus = -1;
		if (cursor != null) {
			TLog.d(this, "Change cursor");
			ContentValues[] lastContentValues = updateCursor(cursor);
			newStatus = recalculateStatus(lastContentValues);
		}
		return newStatus;
	}

	protected ContentValues[] updateCursor(Cursor data)
	{
		TLog.d(this, "Cursor updated");
		ContentValues[] nextContentValues;
		if (data == null)
			nextContentValues = new ContentValues[0];
		else {
			int count = data.getCount();
			nextContentValues = new ContentValues[count];

			for (int i = 0; i < count; i++) {
				data.moveToPosition(i);
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(data, cv);
				nextContentValues[i] = cv;
			}
		}

		return nextContentValues;
	}

	private int recalculateStatus(ContentValues[] data)
	{
		int newStatus = -1;
		if (data != null) {
			if (data.length == 0) {
				// album is empty
				return 0;
			} else {

				// The "only" flags start true and can only turn false; null rows are skipped, so
				// an array holding only nulls keeps them all true and yields 1.
				boolean onlyLocalFiles = true;
				boolean onlyNotUploadedFiles = true;
				boolean onlyReadyForUplodFiles = true;
				boolean someRecordsAreUploading = false;

				for (int pos = 0; pos < data.length; pos++) {
					ContentValues cv = data[pos];
					if (cv != null) {

						// Once a non-local item is found, checkIsLocal and its file checks are
						// skipped for the remaining rows.
						if (onlyLocalFiles) {
							onlyLocalFiles = onlyLocalFiles && checkIsLocal(cv);
						}

						int status = getItemStatus(cv);

						if (onlyNotUploadedFiles) {
							// These assignments run only while a flag is still true, so a single
							// mismatch keeps it false for the rest of the scan.
							onlyNotUploadedFiles = status == 0;
						}

						if (onlyReadyForUplodFiles) {
							onlyReadyForUplodFiles = status == 2;
						}

						if (!someRecordsAreUploading) {
							int itemUploadingStatus = getItemUploadingStatus(cv);
							if (itemUploadingStatus == 3 ||
									itemUploadingStatus == 5) {
								someRecordsAreUploading = true;
							}
						}
					}
				}

				// The cases are tested in order. Example: with albumStatus 2, downloadingStatus 3
				// and every item at status 2, the result is 6; with another downloading status it
				// is 5, or 4 after setTemporaryStatusChange.
				if (onlyLocalFiles && onlyNotUploadedFiles) {
					newStatus = 1;
				} else if (onlyReadyForUplodFiles) {
					if (albumStatus == 2) {
						if (downloadingStatus == 5 || downloadingStatus == 3) {
							newStatus = 6;
						} else {
							if (temporaryStatusChange) {
								newStatus = 4;
							} else {
								newStatus = 5;
							}
						}
					} else {
						newStatus = 4;
					}

				} else if (someRecordsAreUploading) {
					if (TogetherApplication.getInstance().isNetworkSuiable()) {
						newStatus = 3;
					} else {
						newStatus = 2;
					}
				} else {
					// not all items are ready
					if (TogetherApplication.getInstance().isNetworkSuiable()) {
						newStatus = 3;
					} else {
						// With albumStatus 2 and an unsuitable network, no branch assigns a value,
						// so -1 is returned.
						if (albumStatus != 2) {
							newStatus = 4;
						}
					}
				}
			}

		}
		return newStatus;
	}

	/**
	 * The flag is never reset in this class and matters only in the branch where albumStatus is 2.
	 */
	public void setTemporaryStatusChange()
	{
		temporaryStatusChange = true;
	}

	/**
	 * A missing key or a null value both count as status 0.
	 */
	private int getItemStatus(ContentValues item)
	{
		int value = 0;
		if (item.containsKey("status")) {
			if (item.get("status") == null) {
				value = 0;
			} else {
				value = item.getAsInteger("status");
			}
		}
		return value;
	}

	/**
	 * Photos always give 0; only record rows read uploadState, with a missing or null value read
	 * as 0.
	 */
	private int getItemUploadingStatus(ContentValues item)
	{
		int value = 0;
		String contentType = getContentType(item);
		if (contentType != null && !contentType.isEmpty() && contentType.equals("record")) {
			if (item.containsKey("uploadState")) {
				if (item.get("uploadState") == null) {
					value = 0;
				} else {
					value = item.getAsInteger("uploadState");
				}
			}
		}
		return value;
	}

	/**
	 * Photos and rows with neither id count as local. A record checks localVideoPath first and
	 * falls back to localDeviceVideoPath only when the first is null or empty; a record with
	 * neither path counts as local.
	 */
	private boolean checkIsLocal(ContentValues item)
	{
		boolean isLocal = true;
		String contentType = getContentType(item);

		if (contentType != null && !contentType.isEmpty()) {
			if (contentType.equals("photo")) {
				isLocal = true;
			} else if (contentType.equals("record")) {
				String localPath;

				if (item.get("localVideoPath") == null) {
					localPath = null;
				} else {
					localPath = item.getAsString("localVideoPath");
				}

				if (localPath != null && !localPath.isEmpty()) {
					isLocal = FileUtils.checkFileExist(localPath);
				} else {
					if (item.get("localDeviceVideoPath") == null) {
						localPath = null;
					} else {
						localPath = item.getAsString("localDeviceVideoPath");
					}

					if (localPath != null && !localPath.isEmpty()) {
						isLocal = FileUtils.checkFileExist(localPath);
					}
				}
			}
		}
		return isLocal;
	}

	protected String getContentType(ContentValues item)
	{
		String type = null;

		if (item != null) {
			if (item.get("record_id") != null) {
				type = "record";
			} else if (item.get("photo_id") != null) {
				type = "photo";
			}
		}
		return type;
	}
}
