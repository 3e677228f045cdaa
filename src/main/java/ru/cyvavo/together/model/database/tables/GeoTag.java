/*
 * ORMLite row of the geotag table holding a generated geoID and a required title, with a foreign
 * collection of the Records that point to it through their geoID column.
 */
package ru.cyvavo.together.model.database.tables;

import android.content.ContentResolver;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "geotag")
public class GeoTag {
    public static final String FIELD_ID = "geoID";
    public static final String FIELD_NAME = "title";

    @DatabaseField(generatedId = true)
    private int geoID;

    @DatabaseField(canBeNull = false, columnName = FIELD_NAME, dataType = DataType.STRING)
    private String title;

    /**
     * ORMLite fills this on query with the Records whose geoTag refers to this row; an object
     * built with either constructor here leaves it null.
     */
    @ForeignCollectionField
    private ForeignCollection<Record> records;

    public GeoTag() {
        // для ormlite
    }

    /**
     * geoID stays 0 until the database generates it on insert.
     */
    public GeoTag(String _title) {
        setTitle(_title);
    }

    public ForeignCollection<Record> getRecords() {
        return records;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getGeoID() {
        return geoID;
    }

    public void setGeoID(int geoID) {
        this.geoID = geoID;
    }

    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.ru.cyvavo.together.geotag";

    public static final String CONTENT_PATH = "geotag";

}
