/*
 * Links every record of a group to the album named by the group's album title, creating that album
 * first when no album has that title. Each record is linked only if it is not linked already, and
 * new links get sort positions after the album's current records. Only the newly linked records
 * are then sent in one insert-only album change command. The result goes to completeExecution:
 * false when there is no title, no single album id, no cursor, or the album command reports a
 * fault.
 */
package ru.cyvavo.together.commands.groupbased;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChangesInsertOnly;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChanges;
import ru.cyvavo.together.model.gson.album.recordchanges.RecordChangeAtom;

/**
 * Команда для создания(или пополнения, если такой существует) альбома из группы
 *
 * @see BaseGroupCommand#getRecordsInGroup(int)
 * @see BaseGroupCommand#getAlbumTitle()
 */

public class CreateAlbumFromGroup extends BaseGroupCommand {

    public CreateAlbumFromGroup(InternalData uploadData, UploadCommandStatusCallback callback) {
        super(uploadData, callback);
    }

    @Override
    public void run() {
        // Stays false if no album id can be resolved, and completeExecution is then still called
        // with the second flag true.
        Boolean localSuccess = false;
        String albumName = getAlbumTitle();

        if ((albumName != null) && (!albumName.isEmpty())) { // Если получен название альбома
            Integer albumId = getAlbumIdByTitle(albumName);
            if (albumId != null) { // Если удалось получить и обеспечить наличие альбома
                // Current record count is the base for new sort positions; e.g. an album holding 5
                // records and a 3-row group gives orders 5, 6 and 7.
                int offset  = getAlbumSize(albumId);
                localSuccess = fillWithRecords(albumId, offset);
            }

            completeExecution(localSuccess, true);

        } else {
            // A missing or empty title is the only path that passes false as the second flag.
            completeExecution(false, false); // Не удалось получить название альбома
        }
    }

    /**
     * Returns true when nothing new had to be linked, or when the upload of the new links reports
     * no fault; a null cursor gives false.
     */
    private Boolean fillWithRecords(Integer albumId, int offset) {
        Boolean result = false;

        AlbumRecordChangesInsertOnly recordsInsert = new AlbumRecordChangesInsertOnly();

        Cursor c = getRecordsInGroup(albumId); // Получим Cursor

        if (c!=null) {
            int cursorSize = c.getCount();
            if (cursorSize != 0) {
                ContentValues cv;
                for (int i = 0; i < cursorSize; i++) {
                    c.moveToPosition(i);
                    // The id column is looked up on every row, first as record_id and then as _id.
                    int columnIndex = c.getColumnIndex("record_id");
                    if (columnIndex == -1) {
                        columnIndex = c.getColumnIndex("_id"); // Какого-то лешего record_id превратился в _id
                    }
                    Integer currentId = c.getInt(columnIndex); // Получим id записи

                    cv = new ContentValues(); // record_album
                    cv.put("recordID", currentId);
                    cv.put("albumID", albumId);
                    // The update doubles as an existence check: a nonzero count means the link is
                    // already there, so it is neither inserted nor sent to the server.
                    int r = getContentResolver().update(Contract.RECORD_ALBUM_CONTENT_URI, cv, "albumID=? and recordID=?", new String[]{albumId.toString(), currentId.toString()});
                    if (r == 0) { // Если не нашли существующей, то добавляем новую, в противном случае ничего не делаем
                        TLog.d(this, "Create new record_album");

                        // Uses the cursor position, not the count of inserted rows, so skipped
                        // existing links leave gaps; e.g. with offset 5 and row 0 already linked,
                        // rows 1 and 2 get 6 and 7.
                        cv.put("order_in_album", offset+i); // Если у нас записи с такими же индексами, то получим проблемы с порядком сортировки
                        getContentResolver().insert(Contract.RECORD_ALBUM_CONTENT_URI, cv);

                        // Поместим данные в результаты для вызова на сервере
                        RecordChangeAtom recordChangeAtom = new RecordChangeAtom(currentId, null);
                        // Each new link becomes its own ItemsChanges entry holding a single atom
                        // with the record id.
                        ItemsChanges recordChange = new ItemsChanges(null);
                        recordChange.addItem(recordChangeAtom);
                        recordsInsert.addInsertItem(recordChange);
                    }
                }
            }
            // The cursor is closed before any server call is made.
            c.close();

            // recordsInsert is never null at this point, so in practice this tests for an empty
            // insert list.
            if ((recordsInsert == null) || (recordsInsert.insert == null) || (recordsInsert.insert.size() == 0)) {
                result = true;
            } else {
                // The album command is built by the factory and run synchronously; its fault flag
                // decides the result.
                IUploadCommand command = CommandsFactory.getInstance().getCommand(2, 1, new AlbumData(albumId, getAlbumTitle(), recordsInsert, false, null, null, null, true), callback);
                command.run();
                result = !command.getIsFault();
            }
        }

        return result;
    }
    /**
     * Matches the title exactly; zero matches run an album-creation command and then query again
     * through this same method, one match returns its id, several return null with an error log.
     */
    protected Integer getAlbumIdByTitle(String name) { // Возвращает null, если не получил/не смог создать Album с именем name
        Integer result = null;

        ContentResolver mContentResolver = getContentResolver();
        Cursor c = mContentResolver.query(Contract.ALBUM_CONTENT_URI,
                new String[]{"albumID as _id", "mongoId", "title"},
                "title=?", new String[]{name}, null);

        if (c!=null) {
            if (c.getCount() == 0) { //  Создадим альбом
                IUploadCommand command = CommandsFactory.getInstance().getCommand(2, 1, new AlbumData(name), callback);
                command.run();

                c.close();
                result = getAlbumIdByTitle(name);

            } else if (c.getCount() == 1) {// Получим Album
                c.moveToFirst();
                // The albumID column is aliased to _id in the projection above.
                result = c.getInt(c.getColumnIndex("_id"));

                c.close();
            } else { // Если альбомов множество, то невключаем результат
                    TLog.e(this, "There are a lot of albums with title=", name);
                c.close();
            }
        }

        return result;
    }
    /**
     * Counts the rows the by-album content URI returns for this id; gives 0 for a null id or a
     * null cursor.
     */
    private int getAlbumSize(Integer albumId) { // Возвращает количество записей в альбоме
        int result = 0;
        if (albumId != null) {
            // Ищем количество записей
            Uri.Builder builder = Uri.parse(Contract.CONTENT_URI_BY_ALBUM.toString()).buildUpon().appendQueryParameter("album_id", String.valueOf(albumId));
            Cursor c=getContentResolver().query(builder.build(),
                    null, null, null, null);
            if (c!=null) {
                result = c.getCount();
                c.close();
            }
        }
        return result;
    }

    @Override
    public int getCommandActionType() {
        return 1;
    }
}
