/*
 * Changes an album's soundtrack first in the local album row and then on the server, and reports
 * both outcomes through completeExecution. Both steps choose their case in the same order: a
 * non-empty local sound path wins, then a non-empty remote soundtrack id, and with neither the
 * soundtrack is cleared. The inherited canBeDelayed flag is set on several failure paths: true for
 * network, session and host-connection problems, and false when an id or data is missing. Server
 * requests go to the URL from getMethod, which embeds the album's mongo id; getAlbumMongoId loads
 * that id lazily from the local database and caches it.
 */
package ru.cyvavo.together.commands.album;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.BaseResponse;
import ru.cyvavo.together.model.gson.GetUrlResponse;
import ru.cyvavo.together.utils.FileUtils;

public class ChangeSoundtrackCommand extends BaseAlbumCommand {
	public ChangeSoundtrackCommand(InternalData internalData, UploadCommandStatusCallback callback) {
		super(internalData, callback);
	}

	@Override
	public void run() {
		super.run();
		Boolean localSuccess = false;
		Boolean remoteSuccess = false;
		localSuccess = updateLocalSoundtrack();
		// The remote step runs only after a successful local update, so a local failure always
		// reports remoteSuccess as false.
		if (!localSuccess) {
			completeExecution(localSuccess, remoteSuccess);
			return;
		}

		remoteSuccess = updateRemoteSoundtrack();
		completeExecution(localSuccess, remoteSuccess);
	}

	private Boolean updateLocalSoundtrack() {
		TLog.d(this, "Local sountrack change");
		Boolean success;
		// -1 marks an unknown local album id, and canBeDelayed is cleared because a retry has no
		// row to update.
		if (getAlbumLocalId() == -1) {
			canBeDelayed = false;
			TLog.e(this, "Can't update local soundtrack. LocalAlbumId is underfined");
			success = false;
		} else {
			int updated = 0;
			ContentValues updateAlbum = new ContentValues();
			if (getLocalSoundPath() != null && !getLocalSoundPath().isEmpty()) {
				TLog.d(this, "Update with local soundtrack");
				updateAlbum.put("localSoundPath", getLocalSoundPath());
				updateAlbum.put("soundtrackTitle", getSoundtrackTitle());
				// Rows are matched on albumID, and the step succeeds only if exactly one row
				// changes.
				updated = getContentResolver().update(Contract.ALBUM_CONTENT_URI, updateAlbum, "albumID=?", new String[]{String.valueOf(getAlbumLocalId())});
			} else if (getRemoteSoundId() != null && !getRemoteSoundId().isEmpty() ) {
				String remoteSoundPath = getRemoteSoundPath();
				// If the remote id is set but no audio URL is found, updated stays 0 and the local
				// step fails.
				if (remoteSoundPath != null && !remoteSoundPath.isEmpty()) {
					TLog.d(this, "Update with remote soundtrackId");
					updateAlbum.put("soundtrackUrl", getRemoteSoundPath());
					// The old local path is dropped so the row holds only the remote URL.
					updateAlbum.putNull("localSoundPath");
					updateAlbum.put("soundtrackTitle", getSoundtrackTitle());
					updated = getContentResolver().update(Contract.ALBUM_CONTENT_URI, updateAlbum, "albumID=?", new String[]{String.valueOf(getAlbumLocalId())});
				}
			} else {
				// With neither a local path nor a remote id, the soundtrack columns are nulled,
				// which matches the delete branch chosen in updateRemoteSoundtrack.
				TLog.d(this, "Delete local soundtrack");
				updateAlbum.putNull("soundtrackUrl");
				updateAlbum.putNull("localSoundPath");
				updateAlbum.putNull("soundtrackTitle");
				updated = getContentResolver().update(Contract.ALBUM_CONTENT_URI, updateAlbum, "albumID=?", new String[]{String.valueOf(getAlbumLocalId())});
			}
			success = updated == 1;
		}
		return success;
	}

	/**
	 * Resolves a remote soundtrack id to its audioUrl from the soundtrack table, returning null
	 * when the id is empty, the cursor is null or no row matches.
	 */
	private String getRemoteSoundPath() {
		String url = null;
		if (getRemoteSoundId() == null || getRemoteSoundId().isEmpty()) {
			return url;
		}
		if ("-1".equals(getRemoteSoundId())) {
			// For example, id "-1" returns " ", which passes the caller's non-empty check, so the
			// album row gets soundtrackUrl " ".
			return " "; // sentinel id maps to a non-empty placeholder path
		}

		Cursor cursor = getContentResolver().query(Contract.SOUNDTRACK_CONTENT_URI,
				new String[]{"_id", "audioUrl"},
				"mongoID=?", new String[]{getRemoteSoundId()}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				url = cursor.getString(cursor.getColumnIndex("audioUrl"));
			}
			cursor.close();
		}
		return url;
	}

	/**
	 * Checks run in order: network, then session, then mongo id; only after all three pass does it
	 * choose between delete and add.
	 */
	private Boolean updateRemoteSoundtrack() {
		TLog.d(this, "Remote sountrack update");
		Boolean success;

		if (!isNetworkSuitable()) {
			success = false;
			canBeDelayed = true;
		} else if (getSessionId() != null && getSessionId().equals("emptySession")) {
			TLog.e(this, "Session is not ready");
			canBeDelayed = true;
			success = false;
		} else if (getAlbumMongoId() == null || getAlbumMongoId().isEmpty()) {
			TLog.e(this, "Can't complete remote changing soundtrack because can't find mongoId");
			success = false;
			canBeDelayed = false;
		} else if((getLocalSoundPath() == null || getLocalSoundPath().isEmpty()) && (getRemoteSoundId() == null || getRemoteSoundId().isEmpty())) {
			success = deleteSoundtrackRemote();
		} else {
			success = addSoundtrackRemote();
		}
		return success;
	}

	private Boolean addSoundtrackRemote() {
		TLog.d(this, "Add sountrack remote");
		Boolean success = false;
		// This repeats the session check from updateRemoteSoundtrack, so the method can also be
		// called on its own.
		if (getSessionId() != null && getSessionId().equals("emptySession")) {
			TLog.e(this, "Session is not ready");
			canBeDelayed = true;
		} else {
			try {
				GetUrlResponse result;
				ContentValues updateAlbum;
				HttpClient client = getHttpClient();
				HttpPost httpPost = getHttpPost();

				// A multipart upload is used only when the local file exists; a missing file falls
				// through to the remote-id form, and with no remote id either the command fails as
				// not retryable.
				if (getLocalSoundPath() != null && !getLocalSoundPath().isEmpty() && FileUtils.checkFileExist(getLocalSoundPath())) {
					FileBody soundBody = new FileBody(new File(getLocalSoundPath()));
					MultipartEntity entity = new MultipartEntity();
					entity.addPart("file", soundBody);
					if (getSoundtrackTitle() != null && !getSoundtrackTitle().isEmpty()) {
						entity.addPart("title", new StringBody(getSoundtrackTitle(), Charset.forName("UTF-8")));
					}
					if (getLocalSoundPath() != null && !getLocalSoundPath().isEmpty()) {
						entity.addPart("external_id", new StringBody(getLocalSoundPath(), Charset.forName("UTF-8")));
					}
					httpPost.setEntity(entity);
				} else if (getRemoteSoundId() != null && !getRemoteSoundId().isEmpty()) {
					// Links an already uploaded soundtrack by id instead of sending a file.
					List<NameValuePair> nameValuePairs = new ArrayList<>();
					nameValuePairs.add(new BasicNameValuePair("title", getSoundtrackTitle()));
					nameValuePairs.add(new BasicNameValuePair("soundtrack_id", getRemoteSoundId()));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				} else {
					TLog.e(this, "No soundtrack file or soundRemoteId");
					canBeDelayed = false;
					return success;
				}

				HttpResponse response = client.execute(httpPost);
				result = getMappedResponse(response, GetUrlResponse.class);
				// A response that cannot be mapped fails the call and leaves canBeDelayed
				// unchanged.
				if (result == null) {
					return success;
				}
				updateAlbum = new ContentValues();

				if (result.rc != 0) {
					// Code 400 clears the URL and title on the row matched by mongoId, while a
					// non-zero code still returns false.
					if(result.rc == 400) {
						TLog.e(this, "Bad soundtrack file ", getLocalSoundPath(), " Clear album sound.");
						updateAlbum.putNull("soundtrackUrl");
						updateAlbum.putNull("soundtrackTitle");
						getContentResolver().update(Contract.ALBUM_CONTENT_URI, updateAlbum, "mongoId=?", new String[]{getAlbumMongoId()});
					}
					if (result.message != null) {
						TLog.e(this, "Error in response: ", result.message);
					}
				} else {
					// Success requires a returned URL and exactly one updated album row.
					if (result.url != null) {
						updateAlbum.put("soundtrackUrl", result.url);
						int updated = getContentResolver().update(Contract.ALBUM_CONTENT_URI, updateAlbum, "mongoId=?", new String[]{getAlbumMongoId()});
						success = updated == 1;
					}
				}
			} catch (HttpHostConnectException e) {
				TLog.e(this, "addSoundtrackRemote :: Http HostConnection Error: " + e.getMessage());
				canBeDelayed = true;
			} catch (UnknownHostException e) {
				TLog.e(this, "addSoundtrackRemote :: Error when updateAlbumRemove: " + e.getMessage());
				canBeDelayed = true;
			} catch (Exception e) {
				TLog.e(this, "addSoundtrackRemote :: Error: " + e.getMessage());
			}
			// The album is checked out again only after a successful change.
			if (success) {
				app.downloadManager.checkoutAlbum(getAlbumMongoId());
			}
		}
		return success;
	}

	/**
	 * Sends a DELETE to the soundtrack URL and counts the call a success when the mapped response
	 * has no message.
	 */
	private Boolean deleteSoundtrackRemote() {
		TLog.d(this, "Delete sountrack remote");
		Boolean success = false;
		try {
			HttpClient client = getHttpClient();
			HttpDelete httpDelete = getHttpDelete();

			HttpResponse responce = client.execute(httpDelete);
			TLog.d(this, "Delete url: " + String.valueOf(httpDelete.getURI()));
			BaseResponse result = getMappedResponse(responce, BaseResponse.class);

			// A null mapped response returns false without any retry flag being set.
			if (result == null) {
				return success;
			}
			if (result.message != null) {
				TLog.e(this, "Error in responce: " + result.message);
			} else {
				success = true;
			}
		} catch (HttpHostConnectException e) {
			TLog.e(this, "deleteSoundtrackRemote :: Http HostConnection Error: " + e.getMessage());
			canBeDelayed = true;
		} catch (UnknownHostException e) {
			TLog.e(this, "dlelteSoundtrackRemote :: Error when updateAlbumRemove: " + e.getMessage());
			canBeDelayed = true;
		} catch (Exception e) {
			TLog.e(this, "deleteSoundtrackRemote :: Error: " + e.getMessage());
		}
		if (success) {
			app.downloadManager.checkoutAlbum(getAlbumMongoId());
		}
		return success;
	}

	@Override
	protected String getAlbumMongoId() {
		String mongoId = super.getAlbumMongoId();
		if (mongoId == null && getAlbumLocalId() != -1) {
			Cursor cursor = getContentResolver().query(Contract.ALBUM_CONTENT_URI,
					new String[]{"albumID as _id", "mongoId"},
					"_id=?", new String[]{String.valueOf(getAlbumLocalId())}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					mongoId = cursor.getString(cursor.getColumnIndex("mongoId"));
					setAlbumMongoId(mongoId);
				}
				cursor.close();
			}
		}
		return mongoId;
	}

	@Override
	protected String getMethod() {
		// For example, with mongo id "m1" this gives super.getMethod() + "/m1/soundtrack", which
		// both the POST and the DELETE use.
		return super.getMethod() + "/" + getAlbumMongoId() + "/soundtrack";
	}

	@Override
	public int getCommandActionType() {
		return 5;
	}
}
