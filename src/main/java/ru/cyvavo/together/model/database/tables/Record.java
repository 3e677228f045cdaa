/*
 * ORMLite row of the record table, the widest entity here. It holds ids, an owner and a geotag, a
 * location, album and tag strings, video and snapshot paths, integer status, share, upload and
 * download states, and several dates. Most columns are public fields written directly, while the
 * id and mongoID are private behind accessors. hasMongoID and isUploaded derive their answers from
 * those fields. The constants at the end name columns for queries, some of them twice under
 * different names.
 */
package ru.cyvavo.together.model.database.tables;

import android.content.ContentResolver;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import ru.cyvavo.together.model.database.Contract;

@DatabaseTable(tableName = "record")
public class Record implements Contract.BaseAlbumItemTable {

    public static final String FIELD_ID = "recordID";
    public static final String FIELD_SHORT_ID = "shortId";
    public static final String GEO_TAG_ID_FIELD_NAME = "geoID";

    /**
     * Generated key; -1 on a new object, and getRecordID returns it as is.
     */
    @DatabaseField(generatedId = true)
    private int recordID = -1;

    @DatabaseField(canBeNull = false, columnName = "title", dataType = DataType.STRING)
    public String title;

    @DatabaseField(columnName =  "userID", foreign = true, foreignAutoRefresh = false)
    private User user;

    /**
     * Foreign column geoID, the link that GeoTag's records collection follows; not auto-refreshed,
     * so only the GeoTag's id is filled on query.
     */
    @DatabaseField(columnName = GEO_TAG_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = false)
    private GeoTag geoTag;

    @DatabaseField
    public String shortId;

    @DatabaseField
    private String mongoID;

    @DatabaseField(dataType = DataType.FLOAT)
    public float latitude;

    @DatabaseField(dataType = DataType.FLOAT)
    public float longitude;

    @DatabaseField
    public String locality;

    /**
     * Plain text columns; no parsing of their contents happens in this class.
     */
    @DatabaseField
    public String albumsString;

    @DatabaseField
    public String tagsString;

    @DatabaseField
    public String utc_offset;

    @DatabaseField
    public String snapshotImageURL;

    @DatabaseField
    public String snapshotImageURL600;

    @DatabaseField
    public String snapshotLocalURL;

    @DatabaseField
    public String localVideoPath;

    @DatabaseField
    public String localDeviceVideoPath;

    @DatabaseField
    public String hds;

    @DatabaseField
    public String hls;

    @DatabaseField(dataType = DataType.INTEGER)
    public int durationSeconds;

    @DatabaseField(dataType = DataType.INTEGER)
    public int status;

    @DatabaseField
    public int shareState;

    @DatabaseField(dataType = DataType.INTEGER)
    public int uploadState;

    @DatabaseField(dataType = DataType.INTEGER)
    public int downloadState;

    @DatabaseField(dataType = DataType.DATE)
    public Date date;

    @DatabaseField(dataType = DataType.DATE)
    public Date updated;

    @DatabaseField(dataType = DataType.DATE)
    public Date processed;

    @DatabaseField(dataType = DataType.DATE)
    public Date sourceChanged;

    public int getRecordID() {
        return recordID;
    }

    public String getMongoID() {
        return mongoID;
    }

    public void setMongoID(String mongoID) {
        this.mongoID = mongoID;
    }

    /**
     * True only when mongoID is non-null, non-empty and not the literal text "null"; e.g. null, ""
     * and "null" all give false. The result is a boxed Boolean.
     */
    public Boolean hasMongoID() {
        return  (mongoID != null && !mongoID.isEmpty() && !mongoID.equals("null"));
    }

    /**
     * Any nonzero status counts, e.g. status 2 gives true, and only 0 gives false.
     */
    public Boolean isUploaded() {
        return (status != 0);
    }

    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.ru.cyvavo.together.record";

    public static final String CONTENT_PATH = "record";

    public static final String FIELD_ALBUMS_STRING = "albumsString";
    public static final String FIELD_TAGS_STRING = "tagsString";
    public static final String FIELD_LOCALITY = "locality";
    public static final String FIELD_UTC_OFFSET = "utc_offset";
    public static final String FIELD_SHARE_STATE = "shareState";
    public static final String FIELD_UPLOAD_STATE = "uploadState";
    public static final String FIELD_DOWNLOAD_STATE = "downloadState";
    public static final String FIELD_DATE_PROCESSED_REMOTELY = "processed";
    public static final String FIELD_DATE_LOCAL_SOURCE_CHANGED = "sourceChanged";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";
    public static final String FIELD_HDS = "hds";
    /**
     * The constant for the remote video path names the hls column.
     */
    public static final String FIELD_REMOTE_VIDEO_PATH = "hls";
    public static final String FIELD_LOCAL_VIDEO_PATH = "localVideoPath";
    public static final String FIELD_LOCAL_DEVICE_VIDEO_PATH = "localDeviceVideoPath";

    /**
     * Same values as FIELD_SHORT_ID, FIELD_ALBUMS_STRING, FIELD_TAGS_STRING and FIELD_LOCALITY, so
     * either name reaches the same column.
     */
    public static final String RECORD_SHORT_ID_FIELD = "shortId";
    public static final String RECORD_ALBUMS_STRING = "albumsString";
    public static final String RECORD_TAGS_STRING = "tagsString";
    public static final String RECORD_LOCALITY_STRING = "locality";


}
