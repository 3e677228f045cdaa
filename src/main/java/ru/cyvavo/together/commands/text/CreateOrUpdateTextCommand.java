/*
 * Writes a text row while the command is being constructed, updating it by _id or inserting it.
 * run only reports whether a content id is set.
 */
package ru.cyvavo.together.commands.text;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;

public class CreateOrUpdateTextCommand extends BaseTextCommand {
    public CreateOrUpdateTextCommand(InternalData internalData, UploadCommandStatusCallback callback) {
        super(internalData, callback);
        if(getTextCV() != null) {
            createOrUpdateTextCV(getTextCV());
        }
    }

    private void createOrUpdateTextCV(ContentValues textCV) {
        if(textCV != null && textCV.size() != 0) {
            // Example: {_id: 12, ...} updates row 12. Without _id, or when the update touches no
            // row, a new row is inserted. The _id key is removed so it is never written as a
            // column.
            int localId = (textCV.containsKey("_id")) ? textCV.getAsInteger("_id") : -1;
            textCV.remove("_id");

            int updated = 0;
            if(localId != -1) {
                updated = getContentResolver().update(Contract.TEXT_CONTENT_URI, textCV, "_id=?", new String[]{String.valueOf(localId)});
            }
            if(updated == 0) {
                Uri insertUri = getContentResolver().insert(Contract.TEXT_CONTENT_URI, textCV);
                long insertedLocalId = ContentUris.parseId(insertUri);
                // After an insert the content id becomes the new text row id; after an update it
                // is left unchanged.
                setContentLocalId((int) insertedLocalId);
                TLog.d(this, "TextOverlay is created");
            } else {
                TLog.d(this, "TextOverlay is updated");
            }

            setTextCV(null);
        }
    }

    @Override
    public void run() {
        // Succeeds only when the content id is not -1.
        completeExecution(getContentLocalId() != -1, true);
    }

    @Override
    public int getCommandActionType() {
        return 1;
    }
}
