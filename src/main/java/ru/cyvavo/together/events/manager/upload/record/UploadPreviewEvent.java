package ru.cyvavo.together.events.manager.upload.record;

import ru.cyvavo.together.commands.data.InternalData;

/**
 * UploadRecordEvent subtype with no members; it requires a state and InternalData.
 */
public class UploadPreviewEvent extends UploadRecordEvent
{
	public UploadPreviewEvent (int state, InternalData data) {
        super(state, data);
    }
}
