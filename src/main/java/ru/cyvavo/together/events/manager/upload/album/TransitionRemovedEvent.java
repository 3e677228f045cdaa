package ru.cyvavo.together.events.manager.upload.album;

import ru.cyvavo.together.commands.data.InternalData;

/**
 * UploadAlbumEvent subtype that adds nothing; the state-only constructor leaves InternalData null,
 * and the other attaches it.
 */
public class TransitionRemovedEvent extends UploadAlbumEvent {

    public TransitionRemovedEvent (int state) {
        super(state);
    }

    public TransitionRemovedEvent (int state, InternalData data) {
        super(state, data);
    }
}
