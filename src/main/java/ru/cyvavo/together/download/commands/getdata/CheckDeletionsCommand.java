/*
 * Asks the server which records, albums and images were deleted since the stored deletion refresh
 * time, and removes each one locally. run sends the GET; when checkNonModified reports no change,
 * nothing is parsed. Otherwise the body is mapped and passed to onParse, which runs one
 * factory-made command per mongo id. The totalDeletedItems counter, raised in each delete loop,
 * decides whether the refresh time is moved forward. The HTTP connection manager is shut down
 * whatever the outcome.
 */
package ru.cyvavo.together.download.commands.getdata;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.PhotoData;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.download.commands.BaseGetRunnable;
import ru.cyvavo.together.model.gson.group.CheckDeletedResponse;

public class CheckDeletionsCommand extends BaseGetRunnable {

	/**
	 * Path appended to the server URL; generateUrl may add an "after" query to it.
	 */
	private String method;
	/**
	 * Counts every id handed to a delete command by this instance; it starts at zero and is only
	 * ever increased.
	 */
	private int totalDeletedItems;
	
	public CheckDeletionsCommand() {
		super();
		method = "sync/deleted";
	}
	
	@Override
	public void run() {
		String url = generateUrl();
		HttpClient httpClient = getHttpClient();
		HttpGet httpGet = createHttpGet(url);

		try {
			HttpResponse response = httpClient.execute(httpGet);
			
			// An unchanged response leaves the stored refresh time as it was, so the next request
			// uses the same "after" value.
			if(checkNonModified(url, response)) {
				TLog.d(this, "Non-modified. Quit command");
			} else {
				CheckDeletedResponse result = (CheckDeletedResponse) getMappedResponse(response, CheckDeletedResponse.class);
				onParse(result);
			}
			
		} catch (IOException e) {
			onFault(e);
		} catch (IllegalStateException e) {
			onFault(e);
		} finally {
			// Runs in finally, so the connection manager is released after success, non-modified
			// and faults alike.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * A null result is a fault. The kinds are deleted in the order records, albums, images. An
	 * exception from any delete command skips the remaining kinds and leaves the refresh time
	 * untouched.
	 */
	private void onParse(CheckDeletedResponse result) {
		if (result == null) {
			onFault(new Exception("Empty result. Nothing to parse."));
			return; 
		}
		try {
			if (result.items != null) {
				if (result.items.records != null) {
					deleteRecords(result.items.records);	
				}
				if (result.items.albums != null) {
					deleteAlbums(result.items.albums);	
				}
				if (result.items.images != null) {
					deleteImages(result.items.images);	
				}
			}
		} catch (Exception e) {
			onFault(e);
			return;
		}
		TLog.d(this, "Total items deleted in synchronization : " + totalDeletedItems);
		// The time is set on the first sync (stored 0) or when anything was deleted. Example:
		// stored time 5000 and 0 deletions keeps 5000; 3 deletions sets it to now.
		if (model.record.getLastRefreshDelete() == 0 || totalDeletedItems != 0) {
			model.record.setlastRefreshDelete(Calendar.getInstance().getTimeInMillis(), true);
		}

	}
	
	/**
	 * Each id becomes PhotoData with local id -1, and its command runs synchronously. The counter
	 * rises before run, so an id whose command throws is still counted.
	 */
	private void deleteImages(List<String> images) {
		if (images == null || images.size() == 0) {
			return;
		}
		IUploadCommand cmd = null;
		for (String mongoId : images) {
			totalDeletedItems++;
			cmd = CommandsFactory.getInstance().getCommand(12, 2, new PhotoData(-1, mongoId, true), null);
			cmd.run();
		}
	}

	/**
	 * Public, unlike deleteImages. Same pattern with RecordData, each command run before the next
	 * id is taken.
	 */
	public void deleteRecords(List<String> records) {
		if (records == null || records.size() == 0) {
			return;
		}
		IUploadCommand cmd = null;
		for (String mongoId : records) {
			totalDeletedItems++;
			cmd = CommandsFactory.getInstance().getCommand(1, 4, new RecordData(-1, mongoId, true), null);
			cmd.run();
		}
	}
	
	/**
	 * Public. Same pattern with AlbumData; an exception from one command stops the loop and
	 * reaches onParse's catch.
	 */
	public void deleteAlbums(List<String> albums) {
		if (albums == null || albums.size() == 0) {
			return;
		}
		IUploadCommand cmd = null;
		for (String mongoId : albums) {
			totalDeletedItems++;
			cmd = CommandsFactory.getInstance().getCommand(2, 3, new AlbumData(-1, mongoId, true), null);
			cmd.run();
		}
	}
	
	@Override
	public String generateUrl() {
		String url = model.config.serverURL + method;
		
		// With no stored refresh time, the full deletion list is requested. The time is stored in
		// milliseconds and divided as a long, e.g. 1500 ms gives "?after=1".
		if (model.record.getLastRefreshDelete() != 0) { 
			long seconds = model.record.getLastRefreshDelete() / 1000L;
			url += "?after=" + seconds;
		}
		
		return url;
	}
	

}
