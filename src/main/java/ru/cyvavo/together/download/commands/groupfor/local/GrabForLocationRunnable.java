/*
 * Queries local records of one location group through the geo content URI, keyed by the "key"
 * parameter, with an optional title filter.
 */
package ru.cyvavo.together.download.commands.groupfor.local;

import android.database.Cursor;
import android.net.Uri;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.database.Contract;

public class GrabForLocationRunnable extends BaseGrabForGroupRunnable
{
	public GrabForLocationRunnable (String cpKey, String query)
	{
		super(cpKey, query);
	}
	
	protected Cursor grabRecordsLocal()
	{
		TLog.d(this, "Start getting local records for location");
		Cursor c = null;
		Uri.Builder uribuilder = Uri.parse(Contract.CONTENT_URI_BY_GEO.toString()).buildUpon()
				.appendQueryParameter("key", key);
		// Returns null with no query when the local user id is unknown.
		if (ownerLocalId != -1) {
			// An empty or null query gives all records; otherwise the filter is a contains-match
			// on the unqualified title column.
			if (query!=null && !query.isEmpty()) {
				c = getContentResolver().query(uribuilder.build(),
						null,
						"title like ?", new String[]{"%"+query+"%"},
						null);
			} else {
				c = getContentResolver().query(uribuilder.build(), null, null, null, null);
			}
		}
		return c;
	}
}
