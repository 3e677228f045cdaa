/*
 * Base for album helpers that holds the application instance, the local album id and cached item
 * rows. updateCursor copies every cursor row into a ContentValues array, and getContentType
 * classifies a row by whether it has record_id or photo_id, checking record_id first.
 */
package ru.cyvavo.together.presenters.albumhelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;

public class VideoGroupAlbumHelperBase
{
	protected ContentValues[] lastContentValues;
	protected TogetherApplication app;
	protected int albumLocalId = -1;

	/**
	 * An id of -1 is only logged as an error; the helper is still built with it.
	 */
	public VideoGroupAlbumHelperBase(int albumLocalId)
	{
		app = TogetherApplication.getInstance();
		this.albumLocalId = albumLocalId;
		if (albumLocalId == -1) {
			TLog.e(this, "Can't edit album with albumId =", albumLocalId);
		}
	}

	/**
	 * Returns a new array without storing it in lastContentValues; a null cursor yields an empty
	 * array.
	 */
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
