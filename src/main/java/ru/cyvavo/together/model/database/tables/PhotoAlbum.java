/*
 * ORMLite join row linking one photo to one album, with the photo's position in order_in_album and
 * a tempRemoved flag. The constants give the column names for queries and match the field names.
 */
package ru.cyvavo.together.model.database.tables;

import android.content.ContentResolver;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "photo_album")
public class PhotoAlbum {
    public static final String ID = "_id";
    public static final String PHOTO_ID_FIELD_NAME = "photoID";
    public static final String ALBUM_ID_FIELD_NAME = "albumID";
    public static final String FIELD_ORDER = "order_in_album";
    public static final String FIELD_TEMP_REMOVED = "tempRemoved";

    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * Each foreign column stores only the referenced row's id.
     */
    @DatabaseField (columnName =  PHOTO_ID_FIELD_NAME, foreign = true)
    private Photo photo;

    @DatabaseField (columnName =  ALBUM_ID_FIELD_NAME, foreign = true)
    private Album album;

    @DatabaseField(dataType = DataType.INTEGER)
    private int order_in_album;
    
    /**
     * defaultValue "0" gives the column a default of false for inserts that omit it.
     */
    @DatabaseField(dataType = DataType.BOOLEAN, defaultValue = "0")
    public boolean tempRemoved;


    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.ru.cyvavo.together.photo_album";

    public static final String CONTENT_PATH = "photo_album";
}
