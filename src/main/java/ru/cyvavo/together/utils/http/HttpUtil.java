/*
 * Builds the form fields sent for a record. It first gathers the album ids and tag titles linked
 * to the record's local row through the application's content resolver, then adds the record's own
 * fields as name-value pairs. The album and tag lookups are skipped when localId is -1 or no
 * resolver is available, and then the tags and album_ids fields are left out. Coordinates,
 * created, tags, album_ids and locality are added only when they hold a value.
 */
package ru.cyvavo.together.utils.http;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.record.RecordResponse;
import ru.cyvavo.together.utils.ArrayUtil;

public class HttpUtil {
	public static List<NameValuePair> getBroadcastNameValuePairs(RecordResponse record, int localId) throws SQLException
	{
		ArrayList<String> tags = new ArrayList<String>();
		ArrayList<String> albums = new ArrayList<String>();

        // A localId of -1 skips both lookups, so only the fields of record itself are sent.
        if(localId != -1)
        {
            ContentResolver contentResolver = TogetherApplication.getInstance().getContentResolver();

            if(contentResolver != null)
            {
                // Then check if record is in album            	
                Uri.Builder albumBuilder = Uri.parse(Contract.RECORD_CONTENT_URI.toString()).buildUpon()
                        .appendEncodedPath(String.valueOf(localId))
                        .appendEncodedPath("albums");

                // Queries the record URI with localId and "albums" appended. Each row's mongoId
                // becomes an album id, and null or empty ids are dropped.
                Cursor c = contentResolver.query(albumBuilder.build(), null, null, null, null);

                if(c != null)
                {
                    int count = c.getCount();

                    if(count != 0)
                    {
                        for (int i = 0; i < count; i++) {
                            c.moveToPosition(i);
                            String mongoId = c.getString(c.getColumnIndex("mongoId"));

                            if(mongoId != null && !mongoId.isEmpty()){
                                albums.add(mongoId);
                            }
                        }
                    }
                    // The cursor is closed only inside the null check, since the query may return
                    // null. The variable is then reused for the tag query.
                    c.close();
                }

                // check if record has tags
            	Uri.Builder tagBuilder = Uri.parse(Contract.RECORD_CONTENT_URI.toString()).buildUpon()
                        .appendEncodedPath(String.valueOf(localId))
                        .appendEncodedPath("tags");

                // Same pattern as the album query, on the path ending in "tags", keeping only
                // non-empty title values.
                c = contentResolver.query(tagBuilder.build(), null, null, null, null);

                if(c != null)
                {
                    int count = c.getCount();

                    if(count != 0)
                    {
                        for(int i = 0; i < count; i++) {
                            c.moveToPosition(i);
                            String tagTitle = c.getString(c.getColumnIndex("title"));

                            if(tagTitle != null && !tagTitle.isEmpty()) {
                                tags.add(tagTitle);
                            }
                        }
                    }
                    c.close();
                }
            }

        }

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("title", record.title));
		nameValuePairs.add(new BasicNameValuePair("share_state", String.valueOf(record.shareState)));
		nameValuePairs.add(new BasicNameValuePair("duration", String.valueOf(record.duration)));
		// Coordinates are sent only when the list has exactly two non-null entries, read as
		// latitude at index 0 and longitude at index 1. A list of one or three entries sends
		// neither field.
		if (record.coordinates != null
				&& record.coordinates.size() == 2
				&& record.coordinates.get(0) != null
				&& record.coordinates.get(1) != null) {
			nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(record.coordinates.get(0))));
			nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(record.coordinates.get(1))));
		}
		nameValuePairs.add(new BasicNameValuePair("utc_offset", record.utcOffset));
		nameValuePairs.add(new BasicNameValuePair("external_id", record.localVideoPath));

	    // created is divided by 1000.0 as a double, so 1500 becomes "1.5". A value of 0 leaves the
	    // field out.
	    if(record.created != 0) {
            nameValuePairs.add(new BasicNameValuePair("created",
                    		String.valueOf(record.created/1000.0)));
		}

		if(tags != null && tags.size() != 0) {
            nameValuePairs.add(new BasicNameValuePair("tags", ArrayUtil.arrayToString(tags)));
		}

		if(albums != null && albums.size() != 0) {
            nameValuePairs.add(new BasicNameValuePair("album_ids", ArrayUtil.arrayToString(albums)));
		}
		// A non-empty locality is sent as both geo_tag and locality. Otherwise geo_tag is sent
		// empty and locality is omitted, so geo_tag is always present.
		if(record.locality != null && !record.locality.isEmpty()){
			nameValuePairs.add(new BasicNameValuePair("geo_tag", record.locality));
			nameValuePairs.add(new BasicNameValuePair("locality", record.locality));
		}
		else{
			nameValuePairs.add(new BasicNameValuePair("geo_tag", ""));
		}

		return nameValuePairs;
	}
}
