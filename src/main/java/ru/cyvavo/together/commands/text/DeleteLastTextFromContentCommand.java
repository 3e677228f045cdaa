/*
 * Deletes the last text row linked to the command's content, matching refId to the content id and
 * refType to the content type. It reports whether exactly one row was removed.
 */
package ru.cyvavo.together.commands.text;

import android.database.Cursor;

import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;

public class DeleteLastTextFromContentCommand extends BaseTextCommand {
    public DeleteLastTextFromContentCommand(InternalData internalData, UploadCommandStatusCallback callback) {
        super(internalData, callback);
    }

    @Override
    public void run() {
        boolean localSuccess = removeLocal();
        completeExecution(localSuccess, true);
    }

    private boolean removeLocal() {
        int textLocalId = -1;
        // With no content id or no content type nothing is queried, so the command reports
        // failure.
        if(getContentLocalId() != -1 && getContentType() != null) {
            Cursor c = getContentResolver().query(Contract.TEXT_CONTENT_URI, new String[] {"_id"}, "refId=? and refType=?", new String[] {String.valueOf(getContentLocalId()), getContentType()}, null);
            if(c != null) {
                // The last row is the final row of the cursor; no sort order is passed, so it
                // follows the provider's default order.
                if(c.moveToLast()) {
                    textLocalId = c.getInt(c.getColumnIndex("_id"));
                }
                c.close();
            }
        }
        int removed = 0;
        if(textLocalId != -1) {
            removed = getContentResolver().delete(Contract.TEXT_CONTENT_URI, "_id=?", new String[]{String.valueOf(textLocalId)});
        }
        return removed == 1;
    }

    @Override
    public int getCommandActionType() {
        return 2;
    }
}
