/*
 * Opens and versions the app's SQLite database through ORMLite. On first creation it builds every
 * table and seeds three default soundtrack rows. On a version change it either patches the schema
 * or drops and rebuilds it. Each upgrade first runs a pass that adds known columns and tables only
 * where a probe finds them missing, then applies one version-specific step, or a full drop and
 * recreate for any unmatched version pair. Downgrades always drop and recreate. Record and
 * record-album DAOs and one prepared join query are built lazily and cached on the instance, and
 * close releases the DAOs.
 */
package ru.cyvavo.together.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.database.dao.RecordAlbumDAO;
import ru.cyvavo.together.model.database.dao.RecordDAO;
import ru.cyvavo.together.model.database.tables.Album;
import ru.cyvavo.together.model.database.tables.AlbumTransition;
import ru.cyvavo.together.model.database.tables.Border;
import ru.cyvavo.together.model.database.tables.BorderCategory;
import ru.cyvavo.together.model.database.tables.GeoTag;
import ru.cyvavo.together.model.database.tables.Photo;
import ru.cyvavo.together.model.database.tables.PhotoAlbum;
import ru.cyvavo.together.model.database.tables.Purchase;
import ru.cyvavo.together.model.database.tables.Record;
import ru.cyvavo.together.model.database.tables.RecordAlbum;
import ru.cyvavo.together.model.database.tables.RecordTag;
import ru.cyvavo.together.model.database.tables.Soundtrack;
import ru.cyvavo.together.model.database.tables.Sticker;
import ru.cyvavo.together.model.database.tables.StickerCategory;
import ru.cyvavo.together.model.database.tables.Tag;
import ru.cyvavo.together.model.database.tables.TextOverlay;
import ru.cyvavo.together.model.database.tables.User;

/**
 * The ORMLite open helper compares the stored schema version with DATABASE_VERSION and calls
 * onCreate, onUpgrade or onDowngrade accordingly. createTables reads the connectionSource field
 * inherited from it.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file
    private static final String DATABASE_NAME = "TogetherVideoCamera.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 27;

    // cached DAOs for the record and record_album tables
    private RecordDAO recordDao = null;
    private RecordAlbumDAO recordAlbumDao = null;

    /**
     * Built on the first lookupRecordsForAlbum call and reused afterwards; only its single bound
     * argument changes between calls.
     */
    private PreparedQuery<Record> recordsForAlbumQuery = null;

    public DatabaseHelper(Context context) {
        // A null cursor factory makes SQLite use its default cursors. The version passed here is
        // the one compared with the stored version to choose create, upgrade or downgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This is called when the database is first created. Usually you should call createTable
     * statements here to create the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        TLog.d(this, "DB onCreate");
        try {
            // createTableIfNotExists leaves any table already present as it is. Seventeen tables
            // are created before the soundtrack seed rows are inserted, since those inserts need
            // the soundtrack table.
            TableUtils.createTableIfNotExists(connectionSource, User.class);
            TableUtils.createTableIfNotExists(connectionSource, GeoTag.class);
            TableUtils.createTableIfNotExists(connectionSource, Record.class);
            TableUtils.createTableIfNotExists(connectionSource, Album.class);
            TableUtils.createTableIfNotExists(connectionSource, Tag.class);
            TableUtils.createTableIfNotExists(connectionSource, Photo.class);
            TableUtils.createTableIfNotExists(connectionSource, RecordTag.class);
            TableUtils.createTableIfNotExists(connectionSource, RecordAlbum.class);
            TableUtils.createTableIfNotExists(connectionSource, PhotoAlbum.class);
            TableUtils.createTableIfNotExists(connectionSource, Purchase.class);
            TableUtils.createTableIfNotExists(connectionSource, BorderCategory.class);
            TableUtils.createTableIfNotExists(connectionSource, Border.class);
            TableUtils.createTableIfNotExists(connectionSource, Sticker.class);
            TableUtils.createTableIfNotExists(connectionSource, StickerCategory.class);
            TableUtils.createTableIfNotExists(connectionSource, TextOverlay.class);
            TableUtils.createTableIfNotExists(connectionSource, Soundtrack.class);
            TableUtils.createTableIfNotExists(connectionSource, AlbumTransition.class);
            soundtrackInitInserts(database);
        } catch (SQLException e) {
            TLog.e(this, "error creating DB " + DATABASE_NAME);
            // The checked SQLException cannot leave onCreate, so it is rethrown unchecked, which
            // makes opening the database fail; tables created before the error remain.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        TLog.d(this, "DB onUpgrade from", oldVersion, "to", newVersion);
        // The flag is set before any schema work, so it reads true even if the upgrade then
        // throws.
        TogetherApplication.getInstance().dbUpgraded = true;

        // Runs on every upgrade before the version chain. Even the full rebuild in the final else
        // therefore follows it, and the album_transition, sticker and sticker_category tables it
        // creates are not among the tables dropTables removes.
        onUpgradeDatabaseV2(database, connectionSource);

        try {
            List<String> queryStatements;
            // Each branch matches exactly one single-step pair of versions. A jump such as 19 to
            // 21, or any pair outside 5 to 22, matches none and reaches the final else.
            if (newVersion == 22 && oldVersion == 21) {
                queryStatements = TableUtils.getCreateTableStatements(connectionSource, TextOverlay.class);
                // getCreateTableStatements returns a list of SQL strings, and only its first
                // statement is executed. The checks skip a null or empty list, or an empty first
                // string, instead of failing.
                if (queryStatements != null && queryStatements.size() != 0 && queryStatements.get(0) != null && !queryStatements.get(0).isEmpty()) {
                    database.execSQL(queryStatements.get(0));
                }
            } else if (newVersion == 21 && oldVersion == 20) {
                queryStatements = TableUtils.getCreateTableStatements(connectionSource, BorderCategory.class);
                if (queryStatements != null && queryStatements.size() != 0 && queryStatements.get(0) != null && !queryStatements.get(0).isEmpty()) {
                    database.execSQL(queryStatements.get(0));
                }
                queryStatements = TableUtils.getCreateTableStatements(connectionSource, Border.class);
                if (queryStatements != null && queryStatements.size() != 0 && queryStatements.get(0) != null && !queryStatements.get(0).isEmpty()) {
                    database.execSQL(queryStatements.get(0));
                }
                // DEFAULT 0 gives existing album rows borderRemoteId 0 rather than null.
                database.execSQL("ALTER TABLE album ADD COLUMN borderRemoteId INTEGER DEFAULT 0");
            } else if (newVersion == 20 && oldVersion == 19) {
                queryStatements = TableUtils.getCreateTableStatements(connectionSource, Purchase.class);
                if (queryStatements != null && queryStatements.size() != 0 && queryStatements.get(0) != null && !queryStatements.get(0).isEmpty()) {
                    database.execSQL(queryStatements.get(0));
                }
                database.execSQL("ALTER TABLE user ADD COLUMN spaceUsed FLOAT DEFAULT 0");
                database.execSQL("ALTER TABLE user ADD COLUMN premium BOOL DEFAULT false");
            } else if (newVersion == 19 && oldVersion == 18) {
                database.execSQL("ALTER TABLE album ADD COLUMN downloadState INTEGER DEFAULT 0");
            } else if (newVersion == 18 && oldVersion == 17) {
                queryStatements = TableUtils.getCreateTableStatements(connectionSource, Soundtrack.class);
                if (queryStatements != null && queryStatements.size() != 0 && queryStatements.get(0) != null && !queryStatements.get(0).isEmpty()) {
                    database.execSQL(queryStatements.get(0));
                }
                // Seeding follows the CREATE because the inserts target the newly created
                // soundtrack table.
                soundtrackInitInserts(database);
            } else if (newVersion == 17 && oldVersion == 16) {
                database.execSQL("ALTER TABLE record ADD COLUMN localDeviceVideoPath TEXT");
                database.execSQL("ALTER TABLE record ADD COLUMN downloadState INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE record ADD COLUMN uploadState INTEGER DEFAULT 0");
            } else if (newVersion == 16 && oldVersion == 15) {
                database.execSQL("ALTER TABLE album ADD COLUMN statusLocal INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE album ADD COLUMN locallyTranscodedVideoUrl TEXT");
            } else if (newVersion == 15 && oldVersion == 14) {
                // DEFAULT 1 gives photo rows that already exist status 1 rather than null.
                database.execSQL("ALTER TABLE photo ADD COLUMN status INTEGER DEFAULT 1");
            } else if (newVersion == 14 && oldVersion == 13) {
                queryStatements = TableUtils.getCreateTableStatements(connectionSource, Photo.class);
                if (queryStatements != null && queryStatements.size() != 0 && queryStatements.get(0) != null && !queryStatements.get(0).isEmpty()) {
                    database.execSQL(queryStatements.get(0));
                }
                queryStatements = TableUtils.getCreateTableStatements(connectionSource, PhotoAlbum.class);
                if (queryStatements != null && queryStatements.size() != 0 && queryStatements.get(0) != null && !queryStatements.get(0).isEmpty()) {
                    database.execSQL(queryStatements.get(0));
                }
            } else if (newVersion == 13 && oldVersion == 12) {
                database.execSQL("ALTER TABLE record_album ADD COLUMN original_sound BOOL");
            } else if (newVersion == 12 && oldVersion == 11) {
                // Dropping before recreating discards every existing record_album row; the table
                // is rebuilt from the current RecordAlbum definition.
                database.execSQL("DROP TABLE IF EXISTS record_album");
                List<String> recAlbum = TableUtils.getCreateTableStatements(connectionSource, RecordAlbum.class);
                if (recAlbum != null && recAlbum.size() != 0 && recAlbum.get(0) != null && !recAlbum.get(0).isEmpty()) {
                    database.execSQL(recAlbum.get(0));
                }
            } else if (newVersion == 11 && oldVersion == 10) {
                database.execSQL("ALTER TABLE record ADD COLUMN snapshotImageURL600 TEXT");
            } else if (newVersion == 10 && oldVersion == 9) {
                database.execSQL("ALTER TABLE album ADD COLUMN videoUrl TEXT");
            } else if (newVersion == 9 && oldVersion == 8) {
                // As with record_album, all stored user rows are discarded and the table is
                // rebuilt from the current User definition.
                database.execSQL("DROP TABLE IF EXISTS user");
                List<String> user = TableUtils.getCreateTableStatements(connectionSource, User.class);
                if (user != null && user.size() != 0 && user.get(0) != null && !user.get(0).isEmpty()) {
                    database.execSQL(user.get(0));
                }
            } else if (oldVersion == 7 && newVersion == 8) {
                database.execSQL("ALTER TABLE album ADD COLUMN localSoundPath TEXT");
            } else if (oldVersion == 6 && newVersion == 7) {
                database.execSQL("ALTER TABLE record ADD COLUMN albumsString TEXT");
                database.execSQL("ALTER TABLE record ADD COLUMN tagsString TEXT");
            } else if (oldVersion == 5 && newVersion == 6) {
                database.execSQL("ALTER TABLE album ADD COLUMN soundtrackUrl TEXT");
                database.execSQL("ALTER TABLE album ADD COLUMN soundtrackTitle TEXT");
            } else {
                // Drop comes before create because createTables runs the plain CREATE TABLE
                // statements from getCreateTableStatements, which would fail on a table still
                // present. All data in the dropped tables is lost.
                dropTables(database);
                createTables(database);
            }
        } catch (SQLException e) {
            TLog.e(this, "error upgrading db " + DATABASE_NAME + "from ver " + oldVersion);
            // Rethrown unchecked for the same reason as in onCreate, so a failed upgrade stops the
            // database from opening.
            throw new RuntimeException(e);
        }
    }

    // Adds any missing columns and tables regardless of the version being upgraded from
    private final void onUpgradeDatabaseV2(SQLiteDatabase database, ConnectionSource connectionSource){

        // Each step probes with columnExists and issues ALTER only when the column is absent, so
        // this pass can run on every upgrade without duplicate-column errors. SQLite accepts a
        // column with no declared type, so avatar and email get no type or default, and existing
        // rows hold null.
        if (!columnExists(database, "user", "avatar"))
            database.execSQL( "ALTER TABLE user ADD COLUMN avatar" );

        if (! columnExists( database, "user", "coverUrl" ))
            database.execSQL( "ALTER TABLE user ADD COLUMN coverUrl TEXT DEFAULT ''" );

        if (!columnExists(database, "user", "email"))
            database.execSQL( "ALTER TABLE user ADD COLUMN email" );

        if (!columnExists(database, "record_album", "tempRemoved"))
            database.execSQL("ALTER TABLE record_album ADD COLUMN tempRemoved BOOL DEFAULT 0");

        // photo_album and photo are checked with tableExists first, because columnExists also
        // returns false for a missing table and the ALTER would then fail.
        if (tableExists(database, "photo_album") && !columnExists(database, "photo_album", "tempRemoved"))
            database.execSQL("ALTER TABLE photo_album ADD COLUMN tempRemoved BOOL DEFAULT 0");

        if (tableExists(database, "photo") && !columnExists(database, "photo", "effects"))
            database.execSQL("ALTER TABLE photo ADD COLUMN effects TEXT DEFAULT ''");

        // Record
        if (!columnExists(database, "record", "processed"))
            database.execSQL("ALTER TABLE record ADD COLUMN processed TEXT");
        // state
        if (!columnExists(database, "record", "sourceChanged"))
            database.execSQL("ALTER TABLE record ADD COLUMN sourceChanged TEXT");

        // Album
        if (!columnExists(database, "album", "processed"))
            database.execSQL("ALTER TABLE album ADD COLUMN processed TEXT");
        // state
        if (!columnExists(database, "album", "processedLocally"))
            database.execSQL("ALTER TABLE album ADD COLUMN processedLocally TEXT");
        // state
        if (!columnExists(database, "album", "downloaded"))
            database.execSQL("ALTER TABLE album ADD COLUMN downloaded TEXT");

        // Failures are printed and swallowed, so the upgrade continues past them.
        // createTableIfNotExists leaves existing tables untouched, which lets this run on every
        // upgrade.
        try {
            TableUtils.createTableIfNotExists(connectionSource, AlbumTransition.class);
            TableUtils.createTableIfNotExists( connectionSource, Sticker.class );
            TableUtils.createTableIfNotExists( connectionSource, StickerCategory.class );
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Queries sqlite_master with the table name bound as a parameter; moveToFirst is true only
     * when a matching table row exists. The cursor is closed in finally on both paths, and a query
     * error propagates to the caller.
     */
    private boolean tableExists(SQLiteDatabase inDatabase, String inTable) {
        Cursor cursor = null;
        try {
            cursor = inDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{inTable});
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * LIMIT 0 returns no rows, but the cursor still carries the table's column names, so
     * getColumnIndex gives -1 only when the column is absent. Any exception, such as one for a
     * missing table, yields false. The table name is concatenated into the SQL text rather than
     * bound, and the callers here pass fixed names.
     */
    private boolean columnExists(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        Cursor cursor = null;
        boolean result;
        try {
            cursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);
            result = cursor.getColumnIndex(columnToCheck) != -1;
        } catch (Exception e) {
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Inserts three rows in order: type 0 with mongoID local_lib, type 1 with no mongoID, and type
     * 0 with mongoID remote_lib; all other columns take their defaults. It is called from
     * onCreate, from the 17 to 18 upgrade and from createTables, each time after the soundtrack
     * table exists.
     */
    private void soundtrackInitInserts(SQLiteDatabase sqLiteDatabase) {
        // Install default soundtracks
        ContentValues vl = new ContentValues();
        vl.put("type", 0);
        vl.put("mongoID", "local_lib");
        sqLiteDatabase.insert("soundtrack", null, vl);
        // A fresh ContentValues for each row keeps the second row from inheriting the first row's
        // mongoID.
        vl = new ContentValues();
        vl.put("type", 1);
        sqLiteDatabase.insert("soundtrack", null, vl);
        vl = new ContentValues();
        vl.put("type", 0);
        vl.put("mongoID", "remote_lib");
        sqLiteDatabase.insert("soundtrack", null, vl);
    }

    @Override
    public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
        TLog.d(this, "DB onDowngrade");
        // Set before the rebuild, so the application can tell afterwards that a downgrade
        // happened.
        TogetherApplication.getInstance().dbDowngraded = true;

        try {
            dropTables(db);
            createTables( db );
        } catch (Exception e) {
            TLog.e( this, "error downgrading db " + DATABASE_NAME + "from ver " + oldVersion + " to new version " + newVersion );
            // Any exception, checked or not, is logged and rethrown unchecked, so opening the
            // database fails.
            throw new RuntimeException( e );
        }
    }

    /**
     * Uses the connectionSource field inherited from the ORMLite helper; a null db does nothing.
     * It creates one table per listed class, fourteen in all, each from the first statement of its
     * ORMLite create list, with the same null and empty checks as onUpgrade.
     */
    private void createTables( SQLiteDatabase db) throws SQLException {
        if (db != null) {
            List<String> user = TableUtils.getCreateTableStatements(connectionSource, User.class);
            if (user != null && user.size() != 0 && user.get(0) != null && !user.get(0).isEmpty()) {
                db.execSQL(user.get(0));
            }
            List<String> geotag = TableUtils.getCreateTableStatements(connectionSource, GeoTag.class);
            if (geotag != null && geotag.size() != 0 && geotag.get(0) != null && !geotag.get(0).isEmpty()) {
                db.execSQL(geotag.get(0));
            }
            List<String> record = TableUtils.getCreateTableStatements(connectionSource, Record.class);
            if (record != null && record.size() != 0 && record.get(0) != null && !record.get(0).isEmpty()) {
                db.execSQL(record.get(0));
            }
            List<String> album = TableUtils.getCreateTableStatements(connectionSource, Album.class);
            if (album != null && album.size() != 0 && album.get(0) != null && !album.get(0).isEmpty()) {
                db.execSQL(album.get(0));
            }
            List<String> tag = TableUtils.getCreateTableStatements(connectionSource, Tag.class);
            if (tag != null && tag.size() != 0 && tag.get(0) != null && !tag.get(0).isEmpty()) {
                db.execSQL(tag.get(0));
            }
            List<String> photo = TableUtils.getCreateTableStatements(connectionSource, Photo.class);
            if (photo != null && photo.size() != 0 && photo.get(0) != null && !photo.get(0).isEmpty()) {
                db.execSQL(photo.get(0));
            }
            List<String> rectag = TableUtils.getCreateTableStatements(connectionSource, RecordTag.class);
            if (rectag != null && rectag.size() != 0 && rectag.get(0) != null && !rectag.get(0).isEmpty()) {
                db.execSQL(rectag.get(0));
            }
            List<String> recordAlbum = TableUtils.getCreateTableStatements(connectionSource, RecordAlbum.class);
            if (recordAlbum != null && recordAlbum.size() != 0 && recordAlbum.get(0) != null && !recordAlbum.get(0).isEmpty()) {
                db.execSQL(recordAlbum.get(0));
            }
            List<String> photoAlbum = TableUtils.getCreateTableStatements(connectionSource, PhotoAlbum.class);
            if (photoAlbum != null && photoAlbum.size() != 0 && photoAlbum.get(0) != null && !photoAlbum.get(0).isEmpty()) {
                db.execSQL(photoAlbum.get(0));
            }
            List<String> soundtrackList = TableUtils.getCreateTableStatements(connectionSource, Soundtrack.class);
            if (soundtrackList != null && soundtrackList.size() != 0 && soundtrackList.get(0) != null && !soundtrackList.get(0).isEmpty()) {
                db.execSQL(soundtrackList.get(0));
            }
            // Seeding must follow the soundtrack CREATE just above. Because it runs on each
            // rebuild, the three default rows are back after every drop and recreate.
            soundtrackInitInserts(db);
            List<String> purchase = TableUtils.getCreateTableStatements(connectionSource, Purchase.class);
            if (purchase != null && purchase.size() != 0 && purchase.get(0) != null && !purchase.get(0).isEmpty()) {
                db.execSQL(purchase.get(0));
            }
            List<String> border_category = TableUtils.getCreateTableStatements(connectionSource, BorderCategory.class);
            if (border_category != null && border_category.size() != 0 && border_category.get(0) != null && !border_category.get(0).isEmpty()) {
                db.execSQL(border_category.get(0));
            }
            List<String> border = TableUtils.getCreateTableStatements(connectionSource, Border.class);
            if (border != null && border.size() != 0 && border.get(0) != null && !border.get(0).isEmpty()) {
                db.execSQL(border.get(0));
            }
            List<String> text_overlay = TableUtils.getCreateTableStatements(connectionSource, TextOverlay.class);
            if (text_overlay != null && text_overlay.size() != 0 && text_overlay.get(0) != null && !text_overlay.get(0).isEmpty()) {
                db.execSQL(text_overlay.get(0));
            }
        }
    }

    /**
     * DROP TABLE IF EXISTS lets this run on a schema that lacks any of these tables; a null
     * database is skipped.
     */
    private void dropTables(SQLiteDatabase database) throws SQLException {
        if (database != null) {
            database.execSQL("DROP TABLE IF EXISTS tag");
            database.execSQL("DROP TABLE IF EXISTS geotag");
            database.execSQL("DROP TABLE IF EXISTS user");
            database.execSQL("DROP TABLE IF EXISTS record_tag");
            database.execSQL("DROP TABLE IF EXISTS record_album");
            database.execSQL("DROP TABLE IF EXISTS album");
            database.execSQL("DROP TABLE IF EXISTS record");
            database.execSQL("DROP TABLE IF EXISTS photo_album");
            database.execSQL("DROP TABLE IF EXISTS photo");
            database.execSQL("DROP TABLE IF EXISTS soundtrack");
            database.execSQL("DROP TABLE IF EXISTS purchase");
            database.execSQL("DROP TABLE IF EXISTS border");
            database.execSQL("DROP TABLE IF EXISTS border_category");
            database.execSQL("DROP TABLE IF EXISTS text_overlay");
        }
    }

    /**
     * Notifies the application that the database has been opened.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        TLog.d(this, "DB onOpen");
        // super.onOpen runs first so the database is fully open before the application is
        // notified.
        super.onOpen(db);

        TogetherApplication.getInstance().notifyDBisOpen();
    }

    /**
     * Returns the Database Access Object (DAO) for the Record class. It will create it or just give the cached
     * value.
     */
    public RecordDAO getRecordDAO() throws SQLException {
        // Built on first request and cached until close clears it. A construction failure is
        // logged and rethrown as RuntimeException rather than as the declared SQLException.
        if (recordDao == null) {
            try {
                recordDao = new RecordDAO(getConnectionSource(), Record.class);
            } catch (SQLException e) {
                TLog.e(this, "error creating DAO " + RecordDAO.class.getSimpleName());
                throw new RuntimeException(e);
            }
        }
        return recordDao;
    }

    public RecordAlbumDAO getRecordAlbumDAO() throws SQLException {
        // Same lazy caching and failure handling as getRecordDAO, for the record_album table.
        if (recordAlbumDao == null) {
            try {
                recordAlbumDao = new RecordAlbumDAO(getConnectionSource(), RecordAlbum.class);
            } catch (SQLException e) {
                TLog.e(this, "error creating DAO " + RecordAlbumDAO.class.getSimpleName());
                throw new RuntimeException(e);
            }
        }
        return recordAlbumDao;
    }

    /**
     * Builds the prepared join once, then on each call binds album to argument 0, the SelectArg
     * placed in the albumID condition, and runs the query through the record DAO. Because the
     * cached query holds that argument, all calls share it, and each call overwrites it before
     * querying.
     */
    public List<Record> lookupRecordsForAlbum(Album album) throws SQLException {
        if (recordsForAlbumQuery == null) {
            recordsForAlbumQuery = makeRecordsForAlbumQuery();
        }
        recordsForAlbumQuery.setArgumentHolderValue(0, album);
        return getRecordDAO().query(recordsForAlbumQuery);
    }

    // Records joined with record_album for one album, ordered by their position in it
    private PreparedQuery<Record> makeRecordsForAlbumQuery() throws SQLException {
        // The SelectArg is left unset here and filled on each call by lookupRecordsForAlbum. The
        // ascending order by order_in_album is set on the record_album builder that is joined
        // below.
        QueryBuilder<RecordAlbum, Integer> recordAlbumQb = getRecordAlbumDAO().queryBuilder();
        SelectArg albumSelectArg = new SelectArg();
        recordAlbumQb.where().eq("albumID", albumSelectArg);
        recordAlbumQb.orderBy( "order_in_album", true );

        QueryBuilder<Record, Integer> recordQb = getRecordDAO().queryBuilder();
        // join links Record to RecordAlbum through ORMLite's foreign-field mapping. distinct
        // returns a record once even if more than one matching record_album row links it to the
        // album.
        recordQb.join(recordAlbumQb).distinct();

        return recordQb.prepare();
    }

    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
        TLog.d(this, "DB onClose");
        // The DAOs are cleared after super.close, so the next getter call builds them against the
        // connection source again.
        super.close();
        recordDao = null;
        recordAlbumDao = null;
    }
}
