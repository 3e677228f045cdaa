/*
 * Downloads the soundtrack list and upserts each entry by mongoID, leaving rows that are not in
 * the response in place. An unchanged response skips parsing. A non-empty parsed list registers
 * its URL with the download manager. Request and storage exceptions go to onFault, and the
 * connection manager is shut down in finally.
 */
package ru.cyvavo.together.download.commands.getdata;

import android.content.ContentValues;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.download.commands.BaseCommand;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.soundtrack.GetSoundtracksResponse;
import ru.cyvavo.together.model.gson.soundtrack.SoundtrackResponse;
import ru.cyvavo.together.utils.ConvertDataUtil;

public class GetSoundtracksCommand extends BaseCommand {

	public GetSoundtracksCommand() {
		super("soundtracks");
	}

	@Override
	protected void process() {
		super.process();
		
		String url = generateUrl();
		HttpClient httpclient = getHttpClient();
		HttpGet httpGet = createHttpGet(url);
		
		try {
			HttpResponse response = httpclient.execute(httpGet);
			// The early return still runs finally; the isKilled check below is skipped.
			if (checkNonModified(url, response)) {
				TLog.d(this, "Non-modified. Skiping remote operation");
				return;
			}
			GetSoundtracksResponse result = (GetSoundtracksResponse) getMappedResponse(response, GetSoundtracksResponse.class);
		
			if (result != null) {
				parseSounds(result.soundtracks);
			}
			
		} catch (Exception e) {
			onFault(e);
			return;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		// Reached only when no exception and no non-modified return occurred; clears isRunning if
		// the command was killed.
		if (isKilled()) {
			TLog.d(this, "Force close command: get soundtracks");
			isRunning = false;
		}
	}
	
	private void parseSounds(List<SoundtrackResponse> soundtracks) {
		// A null or empty list stores nothing and does not register the URL.
		if (soundtracks == null || soundtracks.size() == 0) {
			return;
		}
		TLog.d(this, "Parsing soundtracks");
		for (SoundtrackResponse sound : soundtracks) {
			updateSoundtrack(sound);
		}
		// Registered only after every soundtrack has been written without an exception.
		app.downloadManager.addSuccessfulQuery(generateUrl());
	}
	
	private void updateSoundtrack(SoundtrackResponse response) {
		
		ContentValues cv = ConvertDataUtil.convertSoundtrackResponse(response);
		// Update first, insert only when no row matched. Example: an unseen mongoID updates 0 rows
		// and is inserted; a known one is updated in place.
		int update = getContentResolver().update(Contract.SOUNDTRACK_CONTENT_URI, cv, "mongoID=?", new String[]{response.mongoId});
		if (update == 0) {
			getContentResolver().insert(Contract.SOUNDTRACK_CONTENT_URI, cv);
		}
	
	}
	
	@Override
	public String generateUrl() {
		String url = model.config.serverURL + method;
		return url;
	}

}
