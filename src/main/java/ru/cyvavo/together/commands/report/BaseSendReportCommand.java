/*
 * Shared base for report upload commands: the two-argument constructor casts the incoming
 * InternalData to ReportData and keeps it in reportData, whose email and message accessors
 * subclasses read when building requests. It also defines the form keys used in report bodies and
 * one data-type code for every subclass.
 */
package ru.cyvavo.together.commands.report;

import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.ReportData;

public abstract class BaseSendReportCommand extends BaseUploadCommand {
    protected static final String KEY_DEVICE = "device";
    protected static final String KEY_OS = "os";
    protected static final String KEY_OS_VERSION = "os_version";
    protected static final String KEY_NAME = "name";
    protected static final String KEY_EMAIL = "email";
    protected static final String KEY_MESSAGE = "message";
    protected static final String KEY_CRASH = "crash";
    protected static final String KEY_APP_NAME = "app_name";
    protected static final String KEY_APP_VERSION = "app_version";
    protected static final String KEY_LANG = "lang";
    protected static final String KEY_UDID = "udid";
    protected static final String KEY_SUBJECT = "subject";
    protected static final String KEY_INFO = "info";

    protected ReportData reportData;

    /**
     * Leaves reportData null, so the getters below return null rather than failing.
     */
    public BaseSendReportCommand() {
    }

    public BaseSendReportCommand(InternalData data, UploadCommandStatusCallback callback) {
        super(data, callback);
        // Throws ClassCastException unless the caller passes ReportData; subclasses rely on
        // reportData being set here.
        reportData = (ReportData)data;
    }

    protected String getEmail() {
        return reportData == null ? null : reportData.getEmail();
    }

    protected String getMessage() {
        return reportData == null ? null : reportData.getMessage();
    }

    @Override
    public int getCommandDataType(){
        return 11;
    }
}
