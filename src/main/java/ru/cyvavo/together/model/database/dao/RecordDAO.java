/*
 * Plain ORMLite DAO for Record rows keyed by an Integer id, adding nothing to the inherited
 * create, query, update and delete methods.
 */
package ru.cyvavo.together.model.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.cyvavo.together.model.database.tables.Record;

public class RecordDAO extends BaseDaoImpl<Record, Integer> {
    public RecordDAO(ConnectionSource connectionSource, Class<Record> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
