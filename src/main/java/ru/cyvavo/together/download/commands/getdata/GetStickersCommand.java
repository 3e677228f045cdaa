/*
 * Downloads the sticker list and replaces the stored sticker rows with one row per sticker image.
 * Each row carries the sticker's remote id, category and categoryId exactly as received. process
 * maps the response directly, without a non-modified check. ETags fall back to a value kept in
 * model.record and every new ETag is saved there. A parsed list registers its URL with the
 * download manager.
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
import ru.cyvavo.together.model.gson.sticker.GetStickersResponse;
import ru.cyvavo.together.model.gson.sticker.StickerImageResponse;
import ru.cyvavo.together.model.gson.sticker.StickerResponse;
import ru.cyvavo.together.utils.ConvertDataUtil;

public class GetStickersCommand extends BaseCommand {

	/**
	 * Path for the stickers request, given to the base constructor.
	 */
	private final static String METHOD = "stickers";

	public GetStickersCommand() {
		super(METHOD);
	}

	@Override
	protected void process() {
		super.process();
		
		String url = generateUrl();
		HttpClient httpclient = getHttpClient();
		HttpGet httpGet = createHttpGet(url);
		
		try {
			HttpResponse response = httpclient.execute(httpGet);
			GetStickersResponse result = (GetStickersResponse) getMappedResponse(response, GetStickersResponse.class);
		
			if (result != null) {
				parseStickers(result.stickers);
			}
			
		} catch (Exception e) {
			onFault(e);
			return;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		// Clears isRunning when the command was killed; skipped after a fault because the catch
		// returns.
		if (isKilled()) {
			TLog.d(this, "Force close command: get soundtracks");
			isRunning = false;
		}
	}
	
	@Override
	protected String getActualETag(String url) {
		String etag = super.getActualETag(url);
		// The stored sticker ETag is used only when the base gives none and the stored value is
		// neither null nor the "settings.none.value" marker.
		if ((etag == null || etag.isEmpty()) && model.record.getLastStickersEtag() != null && !model.record.getLastStickersEtag().equals("settings.none.value")) {
			etag = model.record.getLastStickersEtag();
		}
		return etag;
	}
	
	@Override
	protected void customManageEtag(String etag) {
		super.customManageEtag(etag);
		// Persisting the ETag here lets getActualETag fall back to it on later runs.
		model.record.setLastStickersEtag(etag, true);
	}
	
	private void parseStickers(List<StickerResponse> borders) {
		// A null or empty list keeps existing rows and does not register the URL.
		if (borders == null || borders.size() == 0) {
			return;
		}
		TLog.d(this, "Parsing borders");
		// Clearing before inserting drops stickers missing from this response; rows with remoteId
		// -1 survive.
		clearTable();
		for (StickerResponse sticker : borders) {
			updateSticker(sticker);
		}
		app.downloadManager.addSuccessfulQuery(generateUrl());
	}

	private void updateSticker(StickerResponse sticker) {
		// Stickers with no images add no rows.
		if (sticker == null || sticker.images == null|| sticker.images.size() == 0) {
			return;
		}
		
		ContentValues[] insertCvs = new ContentValues[sticker.images.size()];
		ContentValues cv = null;
		StickerImageResponse image = null;
		for (int i = 0; i < sticker.images.size(); i ++) {
			image = sticker.images.get(i);
			cv = ConvertDataUtil.convertStickerImageResponse(image);
			cv.put("remoteId", sticker.remoteId);
			cv.put("category", sticker.category);
			// The category id is taken from the response as is; no category lookup happens on this
			// path.
			cv.put("categoryId", sticker.categoryId);
			
			insertCvs[i] = cv;
		}
		
		// All images of one sticker go in a single bulkInsert.
		getContentResolver().bulkInsert(Contract.STICKER_CONTENT_URI, insertCvs);
	}
	
	private void applyStickerCategoryId(StickerResponse sticker) {
		Cursor c = getContentResolver().query(Contract.STICKER_CATEGORY_CONTENT_URI, 
				new String[]{"_id"}, 
				"sticker_category.category=?", 
				new String[]{sticker.category}, 
				null);
		if (c != null) {
			if (c.moveToFirst()) {
				sticker.categoryId = c.getInt(c.getColumnIndex("_id"));
			}
			c.close();
		}
		
		if (sticker.categoryId == -1) {
			ContentValues cv = new ContentValues();
			cv.put("category", sticker.category);
			
			Uri uri = getContentResolver().insert(Contract.STICKER_CATEGORY_CONTENT_URI, cv);
			
			if (uri != null) {
				long insertedLocalId = ContentUris.parseId(uri);
				sticker.categoryId = (int)insertedLocalId;
			}
		}
	}
	
	private void clearTable() {
		// Deletes rows whose remoteId is not "-1". Example: remoteId 7 is removed and remoteId -1
		// is kept.
		int rowsDeleted = getContentResolver().delete(Contract.STICKER_CONTENT_URI, "remoteId!=?", new String[]{String.valueOf(-1)});
		TLog.d(this, "Drop borders table. Total removed", rowsDeleted, "rows");
	}
	
	@Override
	public String generateUrl() {
		return model.config.serverURL + method;
	}

	
}
