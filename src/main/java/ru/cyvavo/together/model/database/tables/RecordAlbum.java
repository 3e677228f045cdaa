/*
 * ORMLite join row placing one record in one album, with its position in order_in_album, an
 * original_sound flag and a tempRemoved flag. RecordAlbumDAO looks rows up by the recordID and
 * albumID columns and rewrites the order column.
 */
package ru.cyvavo.together.model.database.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "record_album")
public class RecordAlbum {
    public static final String ID = "_id";
    public static final String RECORD_ID_FIELD_NAME = "recordID";
    public static final String ALBUM_ID_FIELD_NAME = "albumID";
    public static final String ORDER = "order_in_album";
    public static final String ORIGINAL_SOUND = "original_sound";
    public static final String FIELD_TEMP_REMOVED = "tempRemoved";
    public static final String CONTENT_PATH = "record_album";
    /**
     * Written as a literal, but it equals ContentResolver.CURSOR_DIR_BASE_TYPE plus the suffix,
     * the same form the other tables use.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ru.cyvavo.together.record_album";


    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField(dataType = DataType.BOOLEAN)
    public boolean original_sound;

    @DatabaseField(columnName =  RECORD_ID_FIELD_NAME, foreign = true)
    private Record record;

    @DatabaseField(columnName =  ALBUM_ID_FIELD_NAME, foreign = true)
    private Album album;

    @DatabaseField(dataType = DataType.INTEGER)
    public int order_in_album;
    
    /**
     * defaultValue "0" makes the column default to false for inserts that omit it.
     */
    @DatabaseField(dataType = DataType.BOOLEAN, defaultValue = "0")
    public boolean tempRemoved;

    public RecordAlbum() {
        // для ormlite
    }

    /**
     * Sets only the two links; order_in_album starts at 0 and both flags at false.
     */
    public RecordAlbum(Record _record, Album _album) {
        this.record = _record;
        this.album = _album;
    }
}
