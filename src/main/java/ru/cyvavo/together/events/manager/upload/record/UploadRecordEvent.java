package ru.cyvavo.together.events.manager.upload.record;

import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.events.manager.upload.UploadDataEvent;

/**
 * UploadDataEvent base for record events; only the state-plus-data constructor exists, so a data
 * argument is always passed.
 */
public class UploadRecordEvent extends UploadDataEvent
{
	public UploadRecordEvent (int state, InternalData data) {
        super(state, data);
    }
}
