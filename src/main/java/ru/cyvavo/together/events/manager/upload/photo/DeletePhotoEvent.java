package ru.cyvavo.together.events.manager.upload.photo;

import ru.cyvavo.together.commands.data.InternalData;

/**
 * UploadPhotoEvent subtype with no members; it requires a state and InternalData.
 */
public class DeletePhotoEvent extends UploadPhotoEvent
{
	public DeletePhotoEvent (int state, InternalData data) {
        super(state, data);
    }
}
