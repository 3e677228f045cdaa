package ru.cyvavo.together.events.manager.upload.album;

import ru.cyvavo.together.commands.data.InternalData;

/**
 * UploadAlbumEvent subtype that adds nothing; it can be built from a state alone or from a state
 * plus InternalData.
 */
public class ConfirmRemoveItemEvent extends UploadAlbumEvent {

    public ConfirmRemoveItemEvent (int state) {
        super(state);
    }

    public ConfirmRemoveItemEvent (int state, InternalData data) {
        super(state, data);
    }
}
