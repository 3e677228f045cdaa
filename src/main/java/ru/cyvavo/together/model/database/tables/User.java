/*
 * ORMLite row of the user table that also exposes, lazily, the Record and Album rows linked to it,
 * plus two helpers that build a display name and test whether a server ID is present. Only userID,
 * mongoID and the two collections are private; the profile fields are public and read or written
 * directly.
 */
package ru.cyvavo.together.model.database.tables;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "user")
public class User {

    public static final String FIELD_ID = "userID";
    public static final String FIELD_MONGO_ID = "mongoID";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_FIRST_NAME = "firstName";
    public static final String FIELD_LAST_NAME = "lastName";
    public static final String FIELD_DATE_CREATED = "created";
    public static final String FIELD_DATE_UPDATED = "updated";
    public static final String FIELD_SPACE_USED = "spaceUsed";
    public static final String FIELD_IS_PREMIUM = "premium";
    public static final String FIELD_AVATAR = "avatar";
    public static final String FIELD_COVER_URL = "coverUrl";

    public static final String CONTENT_PATH = "user";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.cyvavo.together.user";


    /**
     * Assigned by ORMLite on insert; updates and deletes locate the row by this value.
     */
    @DatabaseField(generatedId = true)
    private int userID;

    /**
     * Lazy: ORMLite queries the linked rows when the collection is iterated, and fills it only on
     * objects read through a DAO.
     */
    @ForeignCollectionField(eager=false)
    private ForeignCollection<Record> records;

    @ForeignCollectionField(eager=false)
    private ForeignCollection<Album> albums;

    /**
     * Unique, so a second user row with the same server ID is rejected.
     */
    @DatabaseField(unique = true)
    private String mongoID;

    @DatabaseField(dataType = DataType.STRING)
    public String email;

    @DatabaseField(dataType = DataType.STRING)
    public String firstName;

    @DatabaseField(dataType = DataType.STRING)
    public String lastName;

    @DatabaseField(dataType = DataType.DATE)
    public Date created;

    @DatabaseField(dataType = DataType.DATE)
    public Date updated;

    @DatabaseField(dataType = DataType.FLOAT)
    public float spaceUsed;

    @DatabaseField(dataType = DataType.BOOLEAN)
    public boolean premium;

    @DatabaseField(dataType = DataType.STRING)
    public String avatar;

    @DatabaseField(dataType = DataType.STRING)
    public String coverUrl;




    public ForeignCollection<Record> getRecords() {
        return records;
    }

    public ForeignCollection<Album> getAlbums() {
        return albums;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getMongoID() {
        return mongoID;
    }

    public void setMongoID(String mongoID) {
        this.mongoID = mongoID;
    }

    /**
     * Adds a trailing space after a non-empty first name, so firstName "Ann" with lastName null
     * gives "Ann ", lastName "Lee" alone gives "Lee", and both null give an empty string.
     */
    public String getFullName(){
        String result = "";
        if (firstName != null && !firstName.equals("")) {
            result += (firstName + " ");
        }

        if (lastName != null) {
            result += lastName;
        }

        return result;
    }

    /**
     * Treats null, the empty string and the four-letter text "null" alike as having no ID.
     */
    public boolean hasMongoId() {
        return mongoID != null && !mongoID.equals("") && !mongoID.equals("null");
    }
}
