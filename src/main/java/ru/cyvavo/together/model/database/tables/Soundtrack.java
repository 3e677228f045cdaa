/*
 * ORMLite row of the soundtrack table: a generated _id, a remote mongoID, title, band, styles, a
 * float duration, an audio URL, a paid flag and an integer type. The fields are private with no
 * accessors in this class, and the FIELD_ constants give the matching column names.
 */
package ru.cyvavo.together.model.database.tables;

import android.content.ContentResolver;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "soundtrack")
public class Soundtrack {
    public static final String FIELD_ID = "_id";
    public static final String FIELD_REMOTE_ID = "mongoID";
    public static final String FIELD_NAME = "title";
    public static final String FIELD_DURATION = "duration";
    public static final String FIELD_BAND = "band";
    public static final String FIELD_STYLES = "styles";
    public static final String FIELD_AUDIO_URL = "audioUrl";
    public static final String FIELD_PAID = "paid";
    public static final String FIELD_TYPE = "type";

    @DatabaseField(generatedId = true)
    private int _id = -1;

    @DatabaseField
    private String mongoID;

    @DatabaseField
    private String title;

    @DatabaseField
    private String band;

    @DatabaseField
    private String styles;

    /**
     * A float column, so fractional durations are kept.
     */
    @DatabaseField
    private float duration;

    @DatabaseField
    private String audioUrl;

    /**
     * A new object starts unpaid and with type 0 until set otherwise.
     */
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean paid = false;

    @DatabaseField
    private int type = 0;


    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.ru.cyvavo.together.soundtrack";

    public static final String CONTENT_PATH = "soundtrack";
}
