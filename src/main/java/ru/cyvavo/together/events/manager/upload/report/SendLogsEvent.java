/*
 * Event type that carries a result code and InternalData, passing both unchanged to
 * UploadReportEvent.
 */
package ru.cyvavo.together.events.manager.upload.report;

import ru.cyvavo.together.commands.data.InternalData;

public class SendLogsEvent extends UploadReportEvent {
    public SendLogsEvent(int result, InternalData data) {
        super(result, data);
    }
}
