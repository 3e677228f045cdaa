package ru.cyvavo.together.events.manager.upload;

import ru.cyvavo.together.commands.data.InternalData;

/**
 * UploadDataEvent subtype with no extra members; listeners tell it apart by its class alone.
 */
public class MarkSharingItemPublishedEvent extends UploadDataEvent {

    public MarkSharingItemPublishedEvent (int state, InternalData data) {
        super(state, data);
    }
}
