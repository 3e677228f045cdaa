/*
 * Deletes a photo from the local content provider and then from the server, and passes both
 * outcomes to completeExecution. The local step first fills in whichever of the local id and the
 * mongo id is missing by querying the provider. It then removes the photo's album links and its
 * own row. The remote step sends a DELETE to a URL that ends in the mongo id, and it marks the
 * command delayable when the network, session or host is not available.
 */
package ru.cyvavo.together.commands.photo;

import android.content.ContentUris;
import android.database.Cursor;

import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.conn.HttpHostConnectException;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.BaseResponse;

public class DeletePhotoCommand extends BasePhotoCommand {
	
	public DeletePhotoCommand(InternalData data, UploadCommandStatusCallback statuscallback) {
		super(data, statuscallback);
	}

	@Override
	public void run() {
		// The local step must run first because its lookups can set the mongo id, which
		// removePhotoRemote and getMethod both read.
		Boolean localSuccess = removePhotoLocal();
		Boolean remoteSuccess = removePhotoRemote();
		
		completeExecution(localSuccess, remoteSuccess);
	}
	
	private Boolean removePhotoLocal() {
		Boolean success = false;
		
		TLog.d(this, "Remove from local database...");
		
		// A photo id of -1 means the local id is unknown, so it is looked up by mongo id, but only
		// when a non-empty mongo id is present.
		if (getPhotoId() == -1 && getMongoId() != null && !getMongoId().isEmpty()) {
			getPhotoIdByMongoId();
		}
		
		// If the id is still -1 after the lookup, no single row matched, and the photo is counted
		// as already removed locally.
		if (getPhotoId() == -1) {
			TLog.d(this, "Local photo is undefined. The Photo has been already deleted from local databse.");
			
			success = true;
		} else {
			if (getMongoId() == null || getMongoId().isEmpty()) {
				getMongoIdByLocalID();
			}
			
			getAlbum();
			
			// Album links keyed on photoID are removed before the photo row itself.
			int delalbumlinks = getContentResolver().delete(Contract.PHOTO_ALBUM_CONTENT_URI, 
					"photoID=?", 
					new String[]{String.valueOf(getPhotoId())});
			
			TLog.d(this, "Local links removed: album", delalbumlinks);
			
			int deleted = getContentResolver().delete(Contract.PHOTO_CONTENT_URI, 
					"_id=?", 
					new String[]{String.valueOf(getPhotoId())});
			
			TLog.d(this, "Is local photo deleted? ", deleted);
			
			// Success needs exactly one removed row, so 0 (a row already gone between lookup and
			// delete) gives false.
			success = (deleted == 1);
		}
		
		return success;
	}
	
	private Boolean removePhotoRemote() {
		Boolean success = false;
		
		// A local-only photo has nothing on the server, so the remote step succeeds without a
		// request.
		if (isLocalOnly()) {
			success = true;
		} else {
			if (!isNetworkSuitable()) {
				canBeDelayed = true;
				
				success = false;
			} else {
				TLog.d(this, "Remove photo by API");
				
				// A null mongo id is treated as already deleted on the server; an empty string is
				// not caught here.
				if (getMongoId() == null) {
					TLog.i(this, "MongoID undefined. Photo has been already deleted.");
					success = true;
				} else {
					// The literal "emptySession" marks a session that is not ready, while a null
					// session id goes on to the request.
					if (getSessionId() != null && getSessionId().equals("emptySession")) {
						TLog.e(this, "Session is not ready");
						canBeDelayed = true;
						
						success = false;
					} else {
						try {
							HttpClient httpclient = getHttpClient();
							HttpDelete request = getHttpDelete();
							HttpResponse responce = httpclient.execute(request);
							
							TLog.i(this, "Delete url: " + request.getURI());
							
							// Both a null mapped response and a response carrying a message count
							// as failure.
							BaseResponse result = getMappedResponse(responce, BaseResponse.class);
							
							if (result == null) {
								success = false;
							} else {
								if (result.message != null) {
									TLog.e(this, "Error in responce: " + result.message);
									
									success = false;
								} else {
									success = true;
									
									// After a successful delete, the album's non-empty mongo id,
									// if any, is handed to the download manager's checkoutAlbum.
									if (getAlbum() != null && getAlbum().mongoId != null && !getAlbum().mongoId.isEmpty()) {
										app.downloadManager.checkoutAlbum(getAlbum().mongoId);
									}
									
									return success;
								}
							}
						} catch (HttpHostConnectException cne) {
							// Connection and unknown-host failures mark the command delayable; any
							// other exception at the last catch only fails it.
							TLog.e(this, "Http HostConnection Error: " + cne.getMessage());
							
							canBeDelayed = true;
							
							success = false;
						} catch (UnknownHostException uhe) {
							TLog.e(this, "Error when updateAlbumRemove: " + uhe.getMessage());
							
							canBeDelayed = true;
							
							success = false;
						} catch (Exception e) {
							TLog.e(this, "Error: " + e.getMessage());
							success = false;
						}
					}
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Returns the current mongo id, or the one read from the photo's row addressed by local id,
	 * which is also stored through setMongoId.
	 */
	private String getMongoIdByLocalID() {
		String mongoId = getMongoId();
		
		// Queries only when the mongo id is null or empty and the local id is known. A result count
		// other than 1 leaves both unchanged.
		if ((mongoId == null || mongoId.isEmpty()) && getPhotoId() != -1) {
			Cursor c = getContentResolver().query(ContentUris.withAppendedId(Contract.PHOTO_CONTENT_URI, getPhotoId()), 
	                new String[] { "mongoID" }, 
	                null, 
	                null,
	                null);
			
			if (c != null) {
				if (c.getCount() == 1) {
					c.moveToFirst();
					
					mongoId = c.getString(c.getColumnIndex("mongoID"));
					
					setMongoId(mongoId);
				}
				
				c.close();
			}
		}
		
		return mongoId;
	}

	/**
	 * Finds the _id of the row whose mongoID column equals the mongo id; only a single match is
	 * stored through setPhotoId, otherwise -1 is returned.
	 */
	private int getPhotoIdByMongoId() {
		int localId = getPhotoId();
		
		if (localId == -1 && getMongoId() != null && !getMongoId().isEmpty()) {
			Cursor c = getContentResolver().query(Contract.PHOTO_CONTENT_URI, 
	                new String[] { "_id", "mongoID" }, 
	                "mongoID=?", 
	                new String[]{getMongoId()},
	                null);
			
			if (c != null) {
				if (c.getCount() == 1) {
					c.moveToFirst();
					
					localId = c.getInt(c.getColumnIndex("_id"));
					
					setPhotoId(localId);
				}
				
				c.close();
			}
		}
		
		return localId;
	}

	@Override
	protected String getMethod() {
		// Appends "/" and the mongo id to the base method, so the DELETE targets that one photo.
		return super.getMethod()+"/"+getMongoId();
	}

	@Override
	public int getCommandActionType() {
		return 2;
	}

}
