/*
 * Trims a video between two cut times and picks a path by platform level. Below API 18, it either
 * stores NOTHING_TO_EDIT for two zero times or runs EditVideoSoftware inline, then reports to the
 * callback itself. Otherwise it hands the callback to EditVideoHardware, which reports on its own.
 * Either way, errorResult ends up holding the delegate's result string.
 */
package ru.cyvavo.together.commands.trimvideo;

import android.os.Build;

import ru.cyvavo.core.utils.log.TLog;

public class EditVideoCommand implements Runnable{
    private final EditVideoCallback callback;

    private final String inputFile;
    private final String outputFile;
    private final float startCutTime;
    private final float endCutTime;
    /**
     * Read after run returns. HLS_INIT_NO_ERRORS means success; anything else is an
     * EditVideoErrors code or the software converter's result.
     */
    public String errorResult;

    public EditVideoCommand(EditVideoCallback callback, final String inputFile, final String outputFile,
                            final float startCutTime, final float endCutTime) {
        this.callback = callback;
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.startCutTime = startCutTime;
        this.endCutTime = endCutTime;
    }

    @Override
    public void run() {
        errorResult = "HLS_INIT_NO_ERRORS";

        TLog.d(this, "Start trimming video from file:", inputFile, "to file:", outputFile,
                ". startCutTime:", startCutTime, " endCutTime:", endCutTime);
        if(android.os.Build.VERSION.SDK_INT < 18) {
            if (startCutTime == 0 && endCutTime == 0) {
                errorResult = EditVideoErrors.NOTHING_TO_EDIT;
            } else {
                // Times are divided by 1000 here but multiplied by 1000 on the hardware path, so
                // 5000 becomes 5.0 here and 5000000 there.
                EditVideoSoftware cmd = new EditVideoSoftware(inputFile, outputFile, startCutTime / 1000, endCutTime / 1000);
                cmd.run();
                errorResult = cmd.errorResult;
            }
            if (callback != null) {
                if (errorResult.equals("HLS_INIT_NO_ERRORS")) {
                    callback.onComplete();
                } else {
                    callback.onFault(errorResult);
                }
            }
        } else {
            EditVideoHardware cmd = new EditVideoHardware(inputFile, outputFile, startCutTime * 1000, endCutTime * 1000, callback);
            cmd.run();
            errorResult = cmd.errorResult;
        }
    }

    public static interface EditVideoCallback {
        void onComplete();
        void onFault(String result);
    }
}
