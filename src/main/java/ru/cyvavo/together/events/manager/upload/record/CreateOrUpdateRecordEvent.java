package ru.cyvavo.together.events.manager.upload.record;

import ru.cyvavo.together.commands.data.InternalData;

/**
 * UploadRecordEvent subtype that adds nothing and is built from a state plus InternalData.
 */
public class CreateOrUpdateRecordEvent extends UploadRecordEvent
{
	public CreateOrUpdateRecordEvent (int state, InternalData data) {
        super(state, data);
    }

}
