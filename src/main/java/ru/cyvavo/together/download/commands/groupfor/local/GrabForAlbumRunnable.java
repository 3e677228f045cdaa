/*
 * Queries local records of one album through the album content URI, passing the album id as a
 * query parameter and optionally filtering by title.
 */
package ru.cyvavo.together.download.commands.groupfor.local;

import android.database.Cursor;
import android.net.Uri;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.database.Contract;

public class GrabForAlbumRunnable extends BaseGrabForGroupRunnable
{
	private int albumId = -1;
	
	public GrabForAlbumRunnable (String cpKey, String query, int albumId)
	{
		super(cpKey, query);
		this.albumId = albumId;
	}
	
	protected Cursor grabRecordsLocal()
	{
		TLog.d(this, "Start getting local records for album");
		Cursor c = null;
		// For example, albumId 5 adds "album_id=5" to the album content URI.
		Uri.Builder uribuilder = Uri.parse(Contract.CONTENT_URI_BY_ALBUM.toString()).buildUpon()
				.appendQueryParameter("album_id", String.valueOf(albumId));
		// Without a known local user this returns null and no query is made.
		if (ownerLocalId != -1) {
			// A null or empty query means no filter; otherwise "sea" becomes "%sea%", which
			// matches any record title that contains it.
			if (query!=null && !query.isEmpty()) {
				c = getContentResolver().query(uribuilder.build(),
						null,
						"record.title like ?", new String[]{"%"+query+"%"},
						null);
			} else {
				c = getContentResolver().query(uribuilder.build(), null, null, null, null);
			}
		}
		return c;
	}
}
