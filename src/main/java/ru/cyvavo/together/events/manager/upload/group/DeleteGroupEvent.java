package ru.cyvavo.together.events.manager.upload.group;

import ru.cyvavo.together.commands.data.InternalData;

/**
 * UploadGroupEvent subtype with no members of its own; it always takes a state plus InternalData.
 */
public class DeleteGroupEvent extends UploadGroupEvent
{
	public DeleteGroupEvent (int state, InternalData data) {
        super(state, data);
    }
}
