/*
 * Upload-report event that adds no state of its own and forwards its result code and InternalData
 * to UploadDataEvent; SendLogsEvent extends it.
 */
package ru.cyvavo.together.events.manager.upload.report;

import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.events.manager.upload.UploadDataEvent;

public class UploadReportEvent extends UploadDataEvent {
    public UploadReportEvent(int result, InternalData data) {
        super(result, data);
    }
}
