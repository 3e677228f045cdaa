/*
 * Turns cursor rows of album items into ContentValues, classifies each row as a "record" or a
 * "photo" by which id column is non-null, and builds objects from that type: change atoms, local
 * ids, and content provider updates that shift an item's order_in_album. Every method is static
 * and keeps no state. getContentType checks record_id before photo_id, so a row holding both
 * counts as a record; getReorderOperationByIndex uses the same precedence.
 */
package ru.cyvavo.together.presenters.albumhelper;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.recordchanges.ChangeAtom;
import ru.cyvavo.together.model.gson.album.recordchanges.ImageChangeAtom;
import ru.cyvavo.together.model.gson.album.recordchanges.RecordChangeAtom;
import ru.cyvavo.together.model.gson.album.recordchanges.RecordChangeAtomWithSound;

public  class AlbumEditUtil
{
	/**
	 * Returns null for a null or unrecognised type; the sound-carrying variant is chosen only for
	 * records when needSound is true, and originalSoundValue is passed to it unchanged.
	 */
	public static ChangeAtom getChangeAtom(String contentType, int localId, String mongoId, boolean needSound, Boolean originalSoundValue)
	{
		if (contentType != null) {
			if (contentType.equals("record")) {
				return needSound ? new RecordChangeAtomWithSound(localId, mongoId, originalSoundValue) : new RecordChangeAtom(localId, mongoId);
			} else if (contentType.equals("photo")) {
				return new ImageChangeAtom(localId, mongoId);
			}
		}

		return null;
	}

	/**
	 * Builds an update operation that changes the order in album of the item at the given index.
	 *
	 * @param itemPosition - index of the item in the data array
	 * @param moveBefore   - if true, the order is incremented, otherwise decremented
	 * @param isAbsolute   - if true, jumpOrder is used as the new order
	 */
	public static ContentProviderOperation getReorderOperationByIndex(int itemPosition, ContentValues[] data, boolean moveBefore, boolean isAbsolute, int jumpOrder)
	{
		ContentProviderOperation.Builder builder = null;
		ContentValues cv = null;

		// Array indexing throws ArrayIndexOutOfBoundsException, a subclass of the caught type, so
		// a negative index or one at or past data.length is logged and yields null instead of an
		// operation.
		try {
			cv = data[itemPosition];
		} catch (IndexOutOfBoundsException ioobe) {
			TLog.e("AlbumEditUtil", "getReorderOperationByIndex - wrong index:", itemPosition);
			return null;
		}

		// The update selects a single row of the record-album link table by both record and album
		// id, so the album_id column must be present in the row as well.
		if (cv.get("record_id") != null) {
			// get order in album record
			int orderInAlbum = cv.getAsInteger("order_in_album");
			// set used uri
			builder = ContentProviderOperation.newUpdate(Contract.RECORD_ALBUM_CONTENT_URI)
					.withSelection("recordID=? and albumID=?",
							new String[]{cv.getAsString("record_id"),
									cv.getAsString("album_id")});

			int newOrder;

			// Example: a stored order of 4 becomes 5 when moveBefore is true and 3 when it is
			// false; with isAbsolute set, moveBefore is ignored and jumpOrder is written as is.
			if (isAbsolute == false) {
				if (moveBefore) {
					newOrder = orderInAlbum + 1;
				} else {
					newOrder = orderInAlbum - 1;
				}
			} else
				newOrder = jumpOrder;

			builder = builder.withValue("order_in_album", newOrder);

		} else if (cv.get("photo_id") != null) {
			// get order in album photo
			int orderInAlbum = cv.getAsInteger("order_in_album");
			// set used uri
			builder = ContentProviderOperation.newUpdate(Contract.PHOTO_ALBUM_CONTENT_URI)
					.withSelection("photoID=? and albumID=?",
							new String[]{cv.getAsString("photo_id"),
									cv.getAsString("album_id")});

			int newOrder;

			if (isAbsolute == false) {
				if (moveBefore) {
					newOrder = orderInAlbum + 1;
				} else {
					newOrder = orderInAlbum - 1;
				}
			} else
				newOrder = jumpOrder;

			builder = builder.withValue("order_in_album", newOrder);
		} else
			return null;

		return builder.build();
	}

	/**
	 * A null cursor gives an empty array. Each row is copied into its own ContentValues, and index
	 * i in the result matches cursor position i, so these indexes can be passed to
	 * getReorderOperationByIndex; the cursor is left on its last row.
	 */
	public static ContentValues[] cursorToContentValues(Cursor data)
	{
		ContentValues[] res;
		if (data == null)
			res = new ContentValues[0];
		else {
			int count = data.getCount();
			res = new ContentValues[count];

			for (int i = 0; i < count; i++) {
				data.moveToPosition(i);
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(data, cv);
				res[i] = cv;
			}
		}
		return res;
	}

	/**
	 * Returns 0 when cv or contentType is null or the type is neither "record" nor "photo".
	 */
	public static int getContentLocalId(ContentValues cv, String contentType)
	{
		int localId = 0;
		if (contentType != null && cv != null) {
			if (contentType.equals("record")) {
				localId = cv.getAsInteger("record_id");
			} else if (contentType.equals("photo")) {
				localId = cv.getAsInteger("photo_id");
			}
		}
		return localId;
	}

	public static String getContentType(ContentValues item)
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
