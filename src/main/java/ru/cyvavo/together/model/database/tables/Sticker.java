/*
 * ORMLite maps this class to the sticker table, reading and writing its private fields by
 * reflection through the no-argument constructor; the FIELD_ constants repeat the column names,
 * and CONTENT_TYPE follows Android's cursor directory MIME form.
 */
package ru.cyvavo.together.model.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "sticker")
public class Sticker {
    public static final String FIELD_ID = "_id";
    public static final String FIELD_REMOTE_ID = "remoteId";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_CATEGORY_ID = "categoryId";
    public static final String FIELD_URL = "url";
    public static final String FIELD_WIDTH = "width";
    public static final String FIELD_HEIGHT = "height";

    public static final String CONTENT_PATH = "sticker";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.cyvavo.together.sticker";

    /**
     * Stays -1 until ORMLite writes the generated key on insert.
     */
    @DatabaseField(generatedId = true)
    private int _id = -1;

    @DatabaseField
    private int remoteId = -1;

    @DatabaseField
    private int categoryId = -1;

    @DatabaseField(canBeNull = true)
    private String category;

    /**
     * Declared not null in the schema, so inserting a sticker without a url fails.
     */
    @DatabaseField(canBeNull = false)
    private String url;

    @DatabaseField
    private int width;

    @DatabaseField
    private int height;

    public Sticker() {}

}
