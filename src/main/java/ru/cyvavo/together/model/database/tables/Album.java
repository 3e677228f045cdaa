/*
 * ORMLite-mapped row of the album table, with FIELD_ constants naming its columns and CONTENT_TYPE
 * and CONTENT_PATH naming the table for a content provider. Most columns are public fields that
 * callers write directly. The id, user, mongoId and borderRemoteId are private. Only the id has a
 * setter, which AlbumTransition uses to build an album that carries just its key.
 */
package ru.cyvavo.together.model.database.tables;

import android.content.ContentResolver;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "album")
public class Album implements Serializable {
    /**
     * Column names for queries; fields without an explicit columnName take their field name, so
     * e.g. FIELD_STATUS "status" matches the status field.
     */
    public static final String FIELD_ID = "albumID";
    public static final String FIELD_SHORT_ID = "shortId";
    public static final String FIELD_NAME = "title";

    public static final String FIELD_STATUS = "status";
    public static final String FIELD_STATUS_LOCAL = "statusLocal";

    public static final String FIELD_DATE_CREATED = "created";
    public static final String FIELD_DATE_UPDATED = "updated";
    public static final String FIELD_DATE_PROCESSED_LOCALLY = "processedLocally";
    public static final String FIELD_DATE_PROCESSED_REMOTELY = "processed";
    public static final String FIELD_DATE_DOWNLOADED = "downloaded";
    public static final String FIELD_DOWNLOAD_VIEO_URL = "videoUrl";
    public static final String FIELD_DOWNLOAD_STATE = "downloadState";
    public static final String FIELD_LOCAL_VIDEO_URL = "locallyTranscodedVideoUrl";
    public static final String FIELD_LOCAL_SOUND_PATH = "localSoundPath";
    public static final String FIELD_SOUND_URL = "soundtrackUrl";
    public static final String FIELD_SOUND_TITLE = "soundtrackTitle";

    public static final String FIELD_MONGO_ID = "mongoId";
    public static final String FIELD_BORDER_REMOTE_ID = "borderRemoteId";

    public static final String USER_ID_FIELD_NAME = "userID";


    /**
     * Key generated by the database on insert; a new object starts at -1.
     */
    @DatabaseField(generatedId = true)
    private int albumID = -1;

    /**
     * Stored as the user's id in column userID; with foreignAutoRefresh off, a queried Album gets
     * a User holding only that id.
     */
    @DatabaseField(columnName =  USER_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = false)
    private User user;



    /**
     * canBeNull false makes an insert without a title fail at the database.
     */
    @DatabaseField(canBeNull = false, columnName = FIELD_NAME, dataType = DataType.STRING)
    public String title;

    @DatabaseField
    public String shortId;

    @DatabaseField
    public int status;

    @DatabaseField
    public int statusLocal;

    @DatabaseField
    public String videoUrl;

    @DatabaseField
    public String locallyTranscodedVideoUrl;

    @DatabaseField
    public String localSoundPath;

    @DatabaseField
    public String soundtrackUrl;

    @DatabaseField
    public String soundtrackTitle;


    @DatabaseField(dataType = DataType.INTEGER)
    public int downloadState;

    /**
     * The date columns go through ORMLite's DATE type; a null Date stays null.
     */
    @DatabaseField(dataType = DataType.DATE)
    public Date created;

    @DatabaseField(dataType = DataType.DATE)
    public Date updated;

    @DatabaseField(dataType = DataType.DATE)
    public Date processedLocally;

    @DatabaseField(dataType = DataType.DATE)
    public Date processed;

    @DatabaseField(dataType = DataType.DATE)
    public Date downloaded;

    @DatabaseField
    private String mongoId;

    @DatabaseField(dataType = DataType.INTEGER)
    private int borderRemoteId;

    /**
     * Sets the key directly; an Album with only this set is enough to stand as a foreign
     * reference.
     */
    public void setAlbumID(int _id) {
        this.albumID = _id;
    }

    /**
     * ContentResolver.CURSOR_DIR_BASE_TYPE is "vnd.android.cursor.dir", so this is the MIME type
     * for a set of album rows.
     */
    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.ru.cyvavo.together.album";

    public static final String CONTENT_PATH = "album";
}
