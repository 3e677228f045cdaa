/*
 * ORMLite row of the border table: a remote id, a category id and name, an image url, and a width
 * and height. The fields are private with no accessors in this class, so they are reached through
 * ORMLite, and the FIELD_ constants name their columns.
 */
package ru.cyvavo.together.model.database.tables;

import android.content.ContentResolver;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "border")
public class Border {
    public static final String FIELD_ID = "_id";
    public static final String FIELD_REMOTE_ID = "remoteId";
    public static final String FIELD_URL = "url";
    public static final String FIELD_CATEGORY_ID = "categoryId";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_WIDTH = "width";
    public static final String FIELD_HEIGHT = "height";

    @DatabaseField(generatedId = true)
    private int _id = -1;

    /**
     * remoteId and categoryId are -1 on a new object until a value is set.
     */
    @DatabaseField
    private int remoteId = -1;


    @DatabaseField
    private int categoryId = -1;

    /**
     * category and url are not null in the schema, so an insert without either fails.
     */
    @DatabaseField(canBeNull = false)
    private String category;

    @DatabaseField(canBeNull = false)
    private String url;



    @DatabaseField
    private int width;

    @DatabaseField
    private int height;


    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.ru.cyvavo.together.border";

    public static final String CONTENT_PATH = "border";
}
