/*
 * ORMLite join row linking a record to a tag through the foreign columns recordID and tagID, with
 * a generated key whose column is id rather than _id.
 */
package ru.cyvavo.together.model.database.tables;

import android.content.ContentResolver;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "record_tag")
public class RecordTag {
    public static final String ID = "id";
    public static final String RECORD_ID_FIELD_NAME = "recordID";
    public static final String TAG_ID_FIELD_NAME = "tagID";

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Package-private, so code in this package can read and set the links directly.
     */
    @DatabaseField(columnName =  RECORD_ID_FIELD_NAME, foreign = true)
    Record record;

    @DatabaseField(columnName =  TAG_ID_FIELD_NAME, foreign = true)
    Tag tag;

    public RecordTag() {
        // для ormlite
    }

    /**
     * id stays 0 until the insert generates it.
     */
    public RecordTag(Record _record, Tag _tag) {
        this.record = _record;
        this.tag = _tag;
    }

    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.ru.cyvavo.together.record_tag";

    public static final String CONTENT_PATH = "record_tag";
}
