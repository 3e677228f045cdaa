package ru.cyvavo.together.events.manager.upload.record;

import ru.cyvavo.together.commands.data.InternalData;

/**
 * UploadRecordEvent subtype with no members; it requires a state and InternalData.
 */
public class DeleteRecordEvent extends UploadRecordEvent
{
	public DeleteRecordEvent (int state, InternalData data) {
        super(state, data);
    }
}
