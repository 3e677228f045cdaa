/*
 * Packs the entries of the log directory into temp/log.zip under that directory and stores the
 * archive path in reportData. The zip outcome is passed as the first flag to completeExecution,
 * and the second flag is fixed to true because this command sends no request.
 */
package ru.cyvavo.together.commands.report;

import java.io.File;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.utils.FileUtils;

/**
 * Команда для создания зип архива с логами
 */
public class SendLogsComand extends BaseSendReportCommand {


    public SendLogsComand(InternalData data, UploadCommandStatusCallback callback) {
        super(data, callback);
    }

    @Override
    public void run() {
        super.run();
        boolean localSuccess = createLogs();
        completeExecution(localSuccess, true);
    }

    private boolean createLogs() {
        TLog.d(this, "Start creating zip file with logs");
        File dir = new File(model.config.logDir);

        String tempDirName = model.config.logDir + "temp/";

        FileUtils.makeDirectoryIfNotExist(tempDirName);

        String zipFileName = tempDirName + "log.zip";
        // Removes any archive left from an earlier run so the zip is built fresh.
        FileUtils.deleteFile(zipFileName, false);

        File[] logFiles = dir.listFiles();
        boolean isZipSuccess = FileUtils.zipFiles(logFiles, zipFileName);

        // The path is recorded even when zipping fails, so callers must check the returned flag.
        reportData.setLogsFileName(zipFileName);
        return isZipSuccess;
    }

    @Override
    public int getCommandActionType() {
        return 2;
    }
}
