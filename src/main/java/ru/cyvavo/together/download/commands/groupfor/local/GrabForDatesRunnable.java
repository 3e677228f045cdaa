/*
 * Queries local records of one date group through the date content URI, sorted by date ascending,
 * with an optional title filter.
 */
package ru.cyvavo.together.download.commands.groupfor.local;

import android.database.Cursor;
import android.net.Uri;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.database.Contract;

public class GrabForDatesRunnable extends BaseGrabForGroupRunnable
{
	public GrabForDatesRunnable (String cpKey, String query)
	{
		super(cpKey, query);
	}
	
	protected Cursor grabRecordsLocal()
	{
		TLog.d(this, "Start getting local records for date");
        Cursor c;
		// The group key travels as the "key" query parameter.
		Uri.Builder uribuilder = Uri.parse(Contract.CONTENT_URI_BY_DATE.toString()).buildUpon()
				.appendQueryParameter("key", key);
		// Unlike the album, location and tag runnables, this one does not check ownerLocalId, so
		// the query always runs.
		if (query!=null && !query.isEmpty()) {
			c = getContentResolver().query(uribuilder.build(),
					null,
					"title like ?", new String[]{"%"+query+"%"},
					"date ASC");
		} else {
			c = getContentResolver().query(uribuilder.build(), null, null, null, "date ASC");
		}
		return c;
	}
}
