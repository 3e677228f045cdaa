package ru.cyvavo.together.events.manager.upload.album;

import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.events.manager.upload.UploadDataEvent;

/**
 * Intermediate UploadDataEvent base for the album events; it exposes both parent constructors, so
 * subclasses can be built with or without InternalData.
 */
public class UploadAlbumEvent extends UploadDataEvent {

    public UploadAlbumEvent (int state) {
        super(state);
    }

    public UploadAlbumEvent (int state, InternalData data) {
        super(state, data);
    }
}
