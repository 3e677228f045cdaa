/*
 * Deletes every record of a group by running a separate record command from the factory for each
 * cursor row. Each row yields the record id and, when that column exists, the mongoID. The overall
 * result is true whenever the group cursor could be obtained, whatever the individual delete
 * commands report.
 */
package ru.cyvavo.together.commands.groupbased;

import android.database.Cursor;

import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.RecordData;

/**
 * Команда удаления записей группы
 */

public class DeleteGroupCommand extends BaseGroupCommand {

    public DeleteGroupCommand(InternalData uploadData, UploadCommandStatusCallback callback) {
        super(uploadData, callback);
    }

    @Override
    public void run() {
        Boolean localSuccess = false;
        localSuccess = removeRecordsInGroup(); // Отправим запросы на удаление записей
        completeExecution(localSuccess, true);
    }

    private Boolean removeRecordsInGroup() {
        Boolean result = false;
        // Passes -1 instead of a real album id.
        Cursor c = getRecordsInGroup(-1);
        int columnRecordIdIndex = -1;
        int columnMongoIdIndex = -1;

        if (c!=null) {
            // Set as soon as a cursor exists; per-record command outcomes do not change it.
            result = true;
            int cursorSize = c.getCount();
            String mongoID = null;
            for(int i=0; i<cursorSize; i++) {
                c.moveToPosition(i);

                // Column indexes are resolved once, on the first row, with _id as fallback for
                // record_id.
                if (columnRecordIdIndex == -1) {
                    columnRecordIdIndex = c.getColumnIndex("record_id");
                    if (columnRecordIdIndex == -1)
                        columnRecordIdIndex = c.getColumnIndex("_id"); // Какого-то лешего record_id превратился в _id
                }
                if (columnMongoIdIndex == -1) {
                    columnMongoIdIndex = c.getColumnIndex("mongoID");
                }
                int currentId = c.getInt(columnRecordIdIndex); // Получим id записи
                // Without a mongoID column the value stays null for every record.
                if (columnMongoIdIndex != -1) {
                    mongoID = c.getString(columnMongoIdIndex);
                }

                IUploadCommand command = CommandsFactory.getInstance().getCommand(1, 4, new RecordData(currentId, mongoID, false), callback);
                // A null command from the factory skips that record silently.
                if (command != null) {
                    command.run();
                }
            }
            c.close();
        }
        return result;
    }

    @Override
    public int getCommandActionType() {
        return 2;
    }
}
