/*
 * Base for the text commands: it wraps a TextData taken from the internal data and gives null-safe
 * access to its content values, content id and content type. Subclasses inherit data type 17.
 */
package ru.cyvavo.together.commands.text;

import android.content.ContentValues;

import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.TextData;

public abstract class BaseTextCommand extends BaseUploadCommand {
    public BaseTextCommand() {
        super();
    }
    /**
     * Null when the no-argument constructor was used; the getters then return null or -1 and the
     * setters do nothing.
     */
    protected TextData textData;

    public BaseTextCommand(InternalData internalData, UploadCommandStatusCallback callback) {
        super(internalData, callback);
        // Only this constructor marks the command as not delayable.
        canBeDelayed = false;
        textData = (TextData) internalData;
    }

    public ContentValues getTextCV() {
        return textData == null ? null : textData.getTextCV();
    }
    public void setTextCV(ContentValues cv) {
        if(textData != null) {
            textData.setTextCV(cv);
        }
    }
    public int getContentLocalId() {
        return textData == null ? -1 : textData.getContentId();
    }
    public void setContentLocalId(int localId) {
        if(textData != null) {
            textData.setContentId(localId);
        }
    }
    public String getContentType() {
        return textData == null ? null : textData.getContentType();
    }

    @Override
    public int getCommandDataType() {
        return 17;
    }
}
