package ru.cyvavo.together.model.database.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Tag row. title is required. Records are linked to tags through record_tag.
 */
@DatabaseTable(tableName = "tag")
public class Tag {

    @DatabaseField(generatedId = true)
    private int tagID;

    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    private String title;

    public Tag() {
        // для ormlite
    }
}
