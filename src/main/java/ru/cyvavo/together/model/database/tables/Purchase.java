/*
 * ORMLite row of the purchase table: a generated _id, a remote purchaseId, title and description,
 * the owning user, and a start and expiration Date, with FIELD_ constants naming each column.
 */
package ru.cyvavo.together.model.database.tables;

import android.content.ContentResolver;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "purchase")
public class Purchase {
    public static final String FIELD_ID = "_id";
    public static final String FIELD_REMOTE_ID = "purchaseId";
    public static final String FIELD_USER_ID = "userID";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_START_TIME = "startTime";
    public static final String FIELD_END_TIME = "expirationTime";

    @DatabaseField(generatedId = true)
    private int _id = -1;

    @DatabaseField
    private String purchaseId;

    @DatabaseField
    private String description;

    @DatabaseField
    private String title;

    /**
     * Stored as the user's id in userID and not auto-refreshed, so only that id is filled when a
     * Purchase is read.
     */
    @DatabaseField (columnName =  FIELD_USER_ID, foreign = true, foreignAutoRefresh = false)
    private User user;

    /**
     * startTime and expirationTime use ORMLite's default Date mapping; a null in either stays
     * null.
     */
    @DatabaseField
    private Date startTime;

    @DatabaseField
    private Date expirationTime;


    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.ru.cyvavo.together.purchase";

    public static final String CONTENT_PATH = "purchase";
}
