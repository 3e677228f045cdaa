/*
 * Base class for record commands. It holds a RecordData cast from the internal command data and
 * offers null-safe accessors over it: with no recordData, getters return -1, null or false and
 * setters do nothing. getMongoIdByLocalID reads a record's mongoID from the content provider by
 * local id and caches it in recordData and in the internal record. ensureAlbumsList rebuilds the
 * record's album list from the record-album link table and each album row's mongoId, and
 * checkoutConnectedAlbums passes each album id it finds to the download manager.
 */
package ru.cyvavo.together.commands.record;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;
import ru.cyvavo.together.model.gson.record.RecordResponse;

public abstract class BaseRecordCommand extends BaseUploadCommand {
    protected RecordData recordData;

    public BaseRecordCommand() {
        super();
    }

    public BaseRecordCommand(InternalData internalCommandData, UploadCommandStatusCallback callback) {
        super(internalCommandData, callback);
        // The cast throws ClassCastException if the internal data is not a RecordData; the
        // no-argument constructor leaves recordData null and every accessor then falls back to its
        // default.
        recordData = (RecordData)internalCommandData;
    }

    @Override
    public int getCommandDataType() {
        return 1;
    }

	@Override
	protected String getMethod() {
		return "records";
	}
	
	protected int getRecordId() {
		// -1 stands for "no local id"; getMongoIdByLocalID relies on this value to skip its
		// lookup.
		return recordData == null ? -1 : recordData.getRecordId();
	}
	
	protected void setRecordId(int id) {
		if(recordData != null)
			recordData.setRecordId(id);
	}
	
	protected String getMongoId() {
		return recordData == null ? null : recordData.getMongoId();
	}
	
	protected void setMongoId(String mongoid) {
		if(recordData != null)
			recordData.setMongoId(mongoid);
	}

    protected String getMongoIdByLocalID() {
        String keptMongoId = getMongoId();
        // A lookup runs only when no mongo id is held and a local id exists. For example, with
        // recordId 5 and mongoId null, the mongoID column of the row at RECORD_CONTENT_URI/5 is
        // read, while an id that is already held is returned without a query.
        if(keptMongoId == null && getRecordId() != -1) {
            // пытаемся подцепить id с сервера, если он есть
            Cursor c = getContentResolver().query(ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, getRecordId())
                    , new String[]{"mongoID"}, null, null, null);
            if(c != null) {
                // Only a single matching row is used; zero rows leave keptMongoId null, and the
                // cursor is closed in either case.
                if(c.getCount() == 1) {
                    c.moveToFirst();
                    keptMongoId = c.getString(c.getColumnIndex("mongoID"));
                    if(keptMongoId != null) {
                        // A found id is written to recordData and to the internal record, so later
                        // calls return it without a query and both copies agree.
                        setMongoId(keptMongoId);
                        if(getInternalRecord() != null) {
                            getInternalRecord().mongoId = keptMongoId;
                        }
                    }
                }
                c.close();
            }
        }

        return keptMongoId;
    }
	
	protected Boolean isLocalOnly() {
		return recordData == null ? Boolean.valueOf(false) : recordData.isLocalOnly();
	}
	
	protected void setLocalOnly(Boolean value) {
		if(recordData != null)
			recordData.setLocalOnly(value);
	}
	
	protected Bitmap getBitmap() {
		return recordData == null ? null : recordData.getPreviewBitmap();
	}
	
	protected void clearBitmap() {
		if(recordData != null)
			recordData.setPreviewBitmap(null);
	}
	
	protected Boolean isPreviewChanged() {
		return recordData == null ? Boolean.valueOf(false) : recordData.isPreviewChanged();
	}
	
	protected void setPreviewChanged(Boolean value) {
		// A null value leaves the stored flag unchanged rather than being passed on.
		if(recordData != null && value != null) {
			recordData.setPreviewChanged(value);
        }
	}
	
	protected boolean getUploadAfterSave() {
		return recordData == null ? false : recordData.getUploadAfterSave();
	}
	
	protected void setUploadAfterSave(boolean value) {
		if(recordData != null)
			recordData.setUploadAfterSave(value);
	}
	
	protected RecordResponse getInternalRecord() {
		return recordData == null ? null : recordData.getInternalRecord();
	}
	
	protected void setInternalRecord(RecordResponse record) {
		if(recordData != null)
			recordData.setInternalRecord(record);
	}
	
	protected String getLocalVideoPath() {
		return recordData == null ? null : recordData.getLocalVideoPath();
	}
	
	protected String getLocalSnapshotUrl() {
		return recordData == null ? null : recordData.getLocalSnapshotUrl();
	}
	
	protected void setLocalSnapshotUrl(String localSnapshot) {
		if(recordData != null)
			recordData.setLocalSnapshot(localSnapshot);
	}
	
	protected List<ShortAlbumResponse> getAlbumsList() {
		return recordData == null ? null : recordData.getAlbumsList();
	}
	
	protected void setAlbumsList(List<ShortAlbumResponse> albums) {
		if(recordData != null) recordData.setAlbumsList(albums);
	}
	
	protected List<String> getTagsList() {
		return recordData == null ? null : recordData.getTagsList();
	}
	
	protected void setTagsList(List<String> tags) {
		if(recordData != null) recordData.setTagsList(tags);
	}

    protected void checkoutConnectedAlbums() {
        // A null or empty list does nothing, and albums without a non-empty mongoId are skipped.
        if(getAlbumsList() != null && getAlbumsList().size() != 0) {
            for(ShortAlbumResponse alb : getAlbumsList()) {
                if(alb != null && alb.mongoId != null && !alb.mongoId.isEmpty()) {
                    app.downloadManager.checkoutAlbum(alb.mongoId);
                }
            }
        }
    }

    protected void ensureAlbumsList() {
        // This only runs when no list is held; an existing list, even an empty one, is kept as it
        // is.
        if(getAlbumsList() == null) {
            // пытаемся подцепить альбомы записи, если они есть
            ArrayList<Integer> albumIds = new ArrayList<Integer>();
            Cursor c = getContentResolver().query(Contract.RECORD_ALBUM_CONTENT_URI,
                    new String[]{"_id", "albumID"},
                    "recordID=?",
                    new String[]{String.valueOf(getRecordId())}, null);
            if(c != null) {
                int length = c.getCount();
                if (length > 0) {
                    c.moveToFirst();
                    // The column index is looked up on the first row only and reused for the
                    // remaining rows.
                    int albumIdFieldIndex = -1;
                    for (int i = 0; i < length; i++) {
                        if (albumIdFieldIndex == -1) {
                            albumIdFieldIndex = c.getColumnIndex("albumID");
                        }
                        albumIds.add(c.getInt(albumIdFieldIndex));
                        c.moveToNext();
                    }
                }
                c.close();
            }

            // With no link rows the list stays null, so a later call queries again. With links,
            // the list is set even when no album has a mongoId; for example, two links whose
            // albums both have empty mongoIds store an empty list, and later calls then skip the
            // lookup.
            if(albumIds.size() != 0) {
                ArrayList<ShortAlbumResponse> albumList = new ArrayList<ShortAlbumResponse>();

                for (Integer albumId : albumIds) {
                    // One query per linked album, reading the album row by its local id; only its
                    // mongoId is copied into the new ShortAlbumResponse.
                    c = getContentResolver().query(ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, albumId), null, null, null, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            String mongoId = c.getString(c.getColumnIndex("mongoId"));
                            if (mongoId != null && !mongoId.isEmpty()) {
                                ShortAlbumResponse albResponse = new ShortAlbumResponse();
                                albResponse.mongoId = mongoId;
                                albumList.add(albResponse);
                            }
                        }
                        c.close();
                    }
                }

                setAlbumsList(albumList);
            }
        }
    }
}
