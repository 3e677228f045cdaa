package ru.cyvavo.together.events.manager.upload.photo;

import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.events.manager.upload.UploadDataEvent;

/**
 * UploadDataEvent base for photo events; only the state-plus-data constructor exists, so a data
 * argument is always passed.
 */
public class UploadPhotoEvent extends UploadDataEvent
{
	public UploadPhotoEvent (int state, InternalData data) {
        super(state, data);
    }
}
