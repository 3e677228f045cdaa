package ru.cyvavo.together.events.sharing;

import ru.cyvavo.together.enums.SharingTypes;

public class ShareStateChangedEvent {
    public SharingTypes type;

    /**
     * ID of Sharing item:
     * - ID of twit
     * - ID of record
     */
    public int id;

    public int shareState;

    /**
     * Despite the parameter name, the value is stored as id for every SharingTypes value.
     */
    public ShareStateChangedEvent(SharingTypes type, int twitId, int shareState){
        this.type = type;
        this.id = twitId;
        this.shareState = shareState;
    }
}
