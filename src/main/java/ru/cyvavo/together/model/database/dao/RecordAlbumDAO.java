/*
 * Data access for the record_album join table, built on ORMLite's BaseDaoImpl, adding a lookup of
 * one join row by record and album and an update of a row's order_in_album value. Each of the two
 * operations builds its prepared statement on first use and keeps it in a field. Every later call
 * only rebinds the argument holders by position before running it, so the order of placeholders in
 * the builder must match the indices used when binding.
 */
package ru.cyvavo.together.model.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import ru.cyvavo.together.model.database.tables.Album;
import ru.cyvavo.together.model.database.tables.Record;
import ru.cyvavo.together.model.database.tables.RecordAlbum;

public class RecordAlbumDAO extends BaseDaoImpl<RecordAlbum, Integer> {
    public RecordAlbumDAO(ConnectionSource connectionSource, Class<RecordAlbum> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * Loads every join row into one list in a single query.
     */
    public List<RecordAlbum> getAllRecordAlbums() throws SQLException {
        return queryForAll();
    }

    /**
     * Cached lookup, null until the first findRecordAlbum call; holder 0 takes the record id and
     * holder 1 the album, in the order makeFindRecordAlbumPrepared adds them.
     */
    private PreparedQuery<RecordAlbum> findRecordAlbumPrepared = null;

    /**
     * Returns the first matching row, or null when nothing matches; any further matches are
     * ignored.
     */
    public RecordAlbum findRecordAlbum(int recordId, Album album) throws SQLException {
        if (findRecordAlbumPrepared == null) {
            findRecordAlbumPrepared =  makeFindRecordAlbumPrepared();
        }
        findRecordAlbumPrepared.setArgumentHolderValue(0, recordId);
        findRecordAlbumPrepared.setArgumentHolderValue(1, album);
        List<RecordAlbum> results =  query(findRecordAlbumPrepared);
        RecordAlbum result = null;
        if (results != null && results.size() > 0) {
            result = results.get(0);
        }
        return result;
    }

    private PreparedQuery<RecordAlbum> makeFindRecordAlbumPrepared() throws SQLException {
        QueryBuilder<RecordAlbum, Integer> query = queryBuilder();
        SelectArg recordArg = new SelectArg();
        SelectArg albumdArg = new SelectArg();
        // SelectArg placeholders keep the values out of the SQL text, so one prepared query serves
        // every record and album pair.
        query.where().eq(RecordAlbum.RECORD_ID_FIELD_NAME, recordArg).and().eq(RecordAlbum.ALBUM_ID_FIELD_NAME, albumdArg);
        return query.prepare();
    }

    /**
     * Cached update, built once; holder 0 is the new order, 1 the record and 2 the album.
     */
    private PreparedUpdate<RecordAlbum> updateOrderPrepared = null;

    /**
     * Returns the row count reported by update, e.g. 0 when the record is not in that album.
     */
    public int updateOrder(Record record, Album album, Integer order) throws SQLException {
        if (updateOrderPrepared == null) {
            updateOrderPrepared = makeUpdateOrderPrepared();
        }
        updateOrderPrepared.setArgumentHolderValue(0, order);
        updateOrderPrepared.setArgumentHolderValue(1, record);
        updateOrderPrepared.setArgumentHolderValue(2, album);
        return update(updateOrderPrepared);
    }


    private PreparedUpdate<RecordAlbum> makeUpdateOrderPrepared() throws SQLException {
        UpdateBuilder<RecordAlbum, Integer> update = updateBuilder();
        SelectArg orderArg = new SelectArg();
        SelectArg recordArg = new SelectArg();
        SelectArg albumdArg = new SelectArg();
        // The order here, the set value first and then the two where conditions, fixes the holder
        // indices 0, 1 and 2 that updateOrder binds.
        update.updateColumnValue(RecordAlbum.ORDER, orderArg).where().eq(RecordAlbum.RECORD_ID_FIELD_NAME, recordArg).and().eq(RecordAlbum.ALBUM_ID_FIELD_NAME, albumdArg);
        return update.prepare();
    }



}
