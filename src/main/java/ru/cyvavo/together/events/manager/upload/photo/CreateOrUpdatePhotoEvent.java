package ru.cyvavo.together.events.manager.upload.photo;

import ru.cyvavo.together.commands.data.InternalData;

/**
 * UploadPhotoEvent subtype that adds nothing and is built from a state plus InternalData.
 */
public class CreateOrUpdatePhotoEvent extends UploadPhotoEvent {

	public CreateOrUpdatePhotoEvent(int state, InternalData data) {
        super(state, data);
    }
}
