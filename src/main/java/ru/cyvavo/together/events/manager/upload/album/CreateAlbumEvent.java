package ru.cyvavo.together.events.manager.upload.album;

import ru.cyvavo.together.commands.data.InternalData;

/**
 * UploadAlbumEvent subtype with no members of its own; it offers both constructors, with or
 * without InternalData.
 */
public class CreateAlbumEvent extends UploadAlbumEvent {

    public CreateAlbumEvent (int state) {
        super(state);
    }

    public CreateAlbumEvent (int state, InternalData data) {
        super(state, data);
    }
}
