package ru.cyvavo.together.events.manager.upload.record;

import ru.cyvavo.together.model.vo.PlayListData;

/**
 * Standalone event, not an UploadDataEvent, that hands one playlist item to listeners; the item is
 * stored as given and returned by a final getter.
 */
public class NeedLoadRecordEvent {

    private PlayListData.PlayListItem item;

    public NeedLoadRecordEvent (PlayListData.PlayListItem item) {
        this.item = item;
    }

    public final PlayListData.PlayListItem getItem () {
        return this.item;
    }
}
