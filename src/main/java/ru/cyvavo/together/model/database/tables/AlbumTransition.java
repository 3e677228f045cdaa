/*
 * ORMLite row of album_transition, tying an album to a transition type in column transition and
 * its position in column transition_index. Rows come from the no-arg constructor used by ORMLite,
 * from ContentValues keyed by ID and the ALBUM_ constants, or from an album and type with the
 * index left at 0. The reorder flag has no DatabaseField, so it lives only in memory.
 */
package ru.cyvavo.together.model.database.tables;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "album_transition")
public class AlbumTransition implements Serializable {

    public static final String ID = "_id";
    public static final String ALBUM_ID_FIELD_NAME = "albumID";
    public static final String ALBUM_INDEX_FIELD_NAME = "transition_index";
    public static final String ALBUM_EFFECT_FIELD_NAME = "transition";

    @DatabaseField(generatedId = true)
    public long _id = -1;


    /**
     * Foreign key column albumID; only the album's id is stored.
     */
    @DatabaseField(columnName =  ALBUM_ID_FIELD_NAME, foreign = true)
    private Album album;

    @DatabaseField
    private int transition;

    @DatabaseField
    private int transition_index;

    /**
     * Not persisted, so it is false on every row read back from the database.
     */
    private boolean deleteWithReorder = false;

    public final int getTransitionType() {
        return transition;
    }

    public final int getTransitionIndex() {
        return transition_index;
    }

    public final void setTransitionType(int type) {
        transition = type;
    }

    public final void setTransitionIndex(int index) {
        transition_index = index;
    }

    public final boolean getNeedReorderTransitions() {
        return deleteWithReorder;
    }

    public final void setNeedReorderTransitions(boolean value) {
        deleteWithReorder = value;
    }


    public AlbumTransition() {
        // for ormlite
    }

    /**
     * With null values every field keeps its default, so _id stays -1 and album stays null.
     * Otherwise all four keys must be present, because getAsInteger and getAsLong return null for
     * a missing key and unboxing that null throws NullPointerException.
     */
    public AlbumTransition(ContentValues values) {
        if (values != null) {
            this.transition = values.getAsInteger(ALBUM_EFFECT_FIELD_NAME);
            this.transition_index = values.getAsInteger(ALBUM_INDEX_FIELD_NAME);
            this._id = values.getAsLong(ID);
            // An Album carrying only the id, enough to fill the foreign column.
            this.album = new Album();
            this.album.setAlbumID(values.getAsInteger(ALBUM_ID_FIELD_NAME));
        }
    }

    /**
     * transition_index stays 0 and _id stays -1.
     */
    public AlbumTransition(Album _album, int transitionId) {
        album = _album;
        transition = transitionId;
    }

    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.ru.cyvavo.together.album_transition";

    public static final String CONTENT_PATH = "album_transition";
}
