package ru.cyvavo.together.events.manager.upload.album;

import ru.cyvavo.together.commands.data.InternalData;

/**
 * UploadAlbumEvent subtype with no extra members; the state-only constructor leaves InternalData
 * null, and the other constructor attaches it.
 */
public class ChangeAlbumTitleEvent extends UploadAlbumEvent {

    public ChangeAlbumTitleEvent (int state) {
        super(state);
    }

    public ChangeAlbumTitleEvent (int state, InternalData data) {
        super(state, data);
    }
}
