/*
 * ORMLite row of the photo table: a generated _id, a remote mongoID, snapshot image URLs, an
 * owning user, title, two dates, status, a duration in seconds and an effects string. The only
 * constants are FIELD_ID, FIELD_EFFECTS, EFFECT_KEN_BURNS and the content provider type and path,
 * and status is the one public field.
 */
package ru.cyvavo.together.model.database.tables;

import android.content.ContentResolver;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import ru.cyvavo.together.model.database.Contract;

@DatabaseTable(tableName = "photo")
public class Photo implements Contract.BaseAlbumItemTable {
	
	public static final String EFFECT_KEN_BURNS = "zoom";
	
	@DatabaseField (generatedId = true)
    private int _id = -1;

    @DatabaseField
    private String mongoID;

    @DatabaseField
    private String snapshotImageURL;

    @DatabaseField
    private String snapshotImageURL600;

    @DatabaseField
    private String snapshotLocalURL;

    /**
     * Foreign column userID; auto refresh is off, so a queried Photo gets a User with only its id.
     */
    @DatabaseField(columnName =  "userID", foreign = true, foreignAutoRefresh = false)
    private User user;

    @DatabaseField
    private String title;

    @DatabaseField(dataType = DataType.DATE)
    private Date date;

    @DatabaseField(dataType = DataType.DATE)
    private Date updated;


    @DatabaseField
    public int status;

    @DatabaseField
    private int durationSeconds;

    @DatabaseField
    private String effects;

    public static final String FIELD_ID = "_id";
    public static final String FIELD_EFFECTS = "effects";

    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.ru.cyvavo.together.photo";

    public static final String CONTENT_PATH = "photo";
}
