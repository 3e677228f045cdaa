/*
 * Video upload event that adds no state of its own; one constructor forwards only a result code to
 * UploadDataEvent, the other forwards a result code together with InternalData.
 */
package ru.cyvavo.together.events.manager.upload.video;

import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.events.manager.upload.UploadDataEvent;

public class UploadVideoEvent extends UploadDataEvent {

    public UploadVideoEvent(int result) {
        super(result);
    }

    public UploadVideoEvent(int result, InternalData data) {
        super(result, data);
    }
}
