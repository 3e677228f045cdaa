/*
 * Downloads the album border list and replaces the stored border rows with one row per border
 * image. Each row carries the border's remote id, its category name and a local category id. That
 * id is found or created in the border category table. ETags fall back to a value kept in
 * model.album when the base returns none, and every new ETag is stored there. An unchanged
 * response skips all parsing. A parsed list registers its URL with the download manager.
 */
package ru.cyvavo.together.download.commands.getdata;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.download.commands.BaseCommand;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.border.BorderImageResponse;
import ru.cyvavo.together.model.gson.border.BorderResponse;
import ru.cyvavo.together.model.gson.border.GetBordersResponse;
import ru.cyvavo.together.utils.ConvertDataUtil;

public class GetBordersCommand extends BaseCommand {

	public GetBordersCommand() {
		super("album-borders");
	}

	@Override
	protected void process() {
		super.process();
		
		String url = generateUrl();
		HttpClient httpclient = getHttpClient();
		HttpGet httpGet = createHttpGet(url);
		
		try {
			HttpResponse response = httpclient.execute(httpGet);
			// The early return inside try still runs finally, shutting down the connection; the
			// isKilled check is skipped.
			if (checkNonModified(url, response)) {
				TLog.d(this, "Non-modified. Skiping remote operation");
				return;
			}
			GetBordersResponse result = (GetBordersResponse) getMappedResponse(response, GetBordersResponse.class);
		
			if (result != null) {
				parseBorders(result.borders);
			}
			
		} catch (Exception e) {
			onFault(e);
			return;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		if (isKilled()) {
			TLog.d(this, "Force close command: get soundtracks");
			isRunning = false;
		}
	}
	
	@Override
	protected String getActualETag(String url) {
		String etag = super.getActualETag(url);
		// The stored border ETag is used only when the base gives none and the stored value is
		// neither null nor the "settings.none.value" marker.
		if ((etag == null || etag.isEmpty()) && model.album.getLastBordersEtag() != null && !model.album.getLastBordersEtag().equals("settings.none.value")) {
			etag = model.album.getLastBordersEtag();
		}
		return etag;
	}
	
	@Override
	protected void customManageEtag(String etag) {
		super.customManageEtag(etag);
		// Persisting the ETag here lets getActualETag fall back to it on later runs.
		model.album.setLastBordersEtag(etag, true);
	}
	
	private void parseBorders(List<BorderResponse> borders) {
		// A null or empty list leaves the table as it is and does not register the URL.
		if (borders == null || borders.size() == 0) {
			return;
		}
		TLog.d(this, "Parsing borders");
		// Clearing first means borders absent from this response do not stay; clearTable keeps
		// rows with remoteId -1.
		clearTable();
		for (BorderResponse border : borders) {
			updateBorder(border);
		}
		app.downloadManager.addSuccessfulQuery(generateUrl());
	}

	private void updateBorder(BorderResponse border) {
		// Borders without images are skipped before any category lookup or insert.
		if (border == null || border.images == null|| border.images.size() == 0) {
			return;
		}
		applyBorderCategoryId(border);
		
		// Still -1 here means neither the lookup nor the category insert produced an id, so no
		// images are stored for this border.
		if (border.categoryId == -1) {
			return;
		}
		
		// One ContentValues per image, all written in one bulkInsert for this border.
		ContentValues[] insertCvs = new ContentValues[border.images.size()];
		ContentValues cv = null;
		BorderImageResponse image = null;
		for (int i = 0; i < border.images.size(); i ++) {
			image = border.images.get(i);
			cv = ConvertDataUtil.convertBorderImageResponse(image);
			cv.put("remoteId", border.remoteId);
			cv.put("category", border.category);
			cv.put("categoryId", border.categoryId);
			
			insertCvs[i] = cv;
		}
		
		getContentResolver().bulkInsert(Contract.BORDER_CONTENT_URI, insertCvs);
	}
	
	private void applyBorderCategoryId(BorderResponse border) {
		// Takes the _id of the first category row with this name. If categoryId is still -1,
		// inserts the category and takes the id from the returned URI, cast to int.
		Cursor c = getContentResolver().query(Contract.BORDER_CATEGORY_CONTENT_URI, 
				new String[]{"_id"}, 
				"border_category.category=?", 
				new String[]{border.category}, 
				null);
		if (c != null) {
			if (c.moveToFirst()) {
				border.categoryId = c.getInt(c.getColumnIndex("_id"));
			}
			c.close();
		}
		
		if (border.categoryId == -1) {
			ContentValues cv = new ContentValues();
			cv.put("category", border.category);
			
			Uri uri = getContentResolver().insert(Contract.BORDER_CATEGORY_CONTENT_URI, cv);
			
			if (uri != null) {
				long insertedLocalId = ContentUris.parseId(uri);
				border.categoryId = (int)insertedLocalId;
			}
		}
	}
	
	private void clearTable() {
		// Deletes every row whose remoteId differs from "-1". Example: rows with remoteId 42 are
		// removed and rows with -1 remain.
		int rowsDeleted = getContentResolver().delete(Contract.BORDER_CONTENT_URI, "remoteId!=?", new String[]{String.valueOf(-1)});
		TLog.d(this, "Drop borders table. Total removed", rowsDeleted, "rows");
	}
	
	@Override
	public String generateUrl() {
		return model.config.serverURL + method;
	}

	
}
