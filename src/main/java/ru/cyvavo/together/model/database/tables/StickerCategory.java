/*
 * ORMLite row of the sticker_category table, built through the no-argument constructor, with
 * constant names for its columns and an Android cursor directory type.
 */
package ru.cyvavo.together.model.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "sticker_category")
public class StickerCategory {
    public static final String FIELD_ID = "_id";
    public static final String FIELD_CATEGORY = "category";

    public static final String CONTENT_PATH = "sticker_category";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.cyvavo.together.sticker_category";

    @DatabaseField(generatedId = true)
    private int _id = -1;

    /**
     * Declared not null, so every stored category must have a name.
     */
    @DatabaseField(canBeNull = false)
    private String category;

    public StickerCategory() {}
}
