package ru.cyvavo.together.events.manager.upload.group;

import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.events.manager.upload.UploadDataEvent;

/**
 * UploadDataEvent base for group events; only the state-plus-data constructor exists, so callers
 * must pass a data argument, which may be null.
 */
public class UploadGroupEvent extends UploadDataEvent
{
	public UploadGroupEvent (int state, InternalData data) {
        super(state, data);
    }
}
