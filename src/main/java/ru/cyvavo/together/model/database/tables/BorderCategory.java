/*
 * ORMLite row of border_category holding a generated _id and a required category name, plus the
 * column names and the content provider type and path.
 */
package ru.cyvavo.together.model.database.tables;

import android.content.ContentResolver;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "border_category")
public class BorderCategory {
    public static final String FIELD_ID = "_id";
    public static final String FIELD_CATEGORY = "category";

    @DatabaseField(generatedId = true)
    private int _id = -1;

    /**
     * canBeNull false: an insert with a null category fails.
     */
    @DatabaseField(canBeNull = false)
    private String category;


    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.ru.cyvavo.together.border_category";

    public static final String CONTENT_PATH = "border_category";
}
