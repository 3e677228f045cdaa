/*
 * Starts the native splitter for a local video before chunking. It calls initSplit with the split
 * callback, the video path and the chunk base filename, then keeps any non-success status as the
 * upload error code.
 */
package ru.cyvavo.together.commands.hls;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.videoupload.BaseUploadVideoCommand;
import ru.cyvavo.together.model.Model;

/**
 * Команда инициализации кодировщика видео/аудио(а)
 *
 * @see #run()
 */

public class HLSInitMediaCommand extends BaseUploadVideoCommand { // Для инициализации кодировщика
    /**
     * Taken from the singleton when the command object is created.
     */
    private Model model = Model.getInstance();

    public HLSInitMediaCommand(InternalData uploadData) {
        super(uploadData);
    }

    @Override
    public void run() {
        // Base-class run() finishes before initialisation starts.
        super.run();
        String localVideoPath = getUploadData().localVideoPath;

        TLog.d(this, "LocalVideoPath is ", localVideoPath);

        String result = model.streamManager.initSplit(
                getUploadData().splitCallback,
                localVideoPath,
                getUploadData().chunksBaseFilename);

        // Only the error code is set here; run() does not stop or throw on failure.
        if (!result.equals(HLSErrors.HLS_INIT_NO_ERRORS)) {
            getUploadData().setErrorCode(result);
            TLog.e(this, "Init FAILED! hls_lib returned error:", result, " with reason:", model.streamManager.getErrorReason());
        }
    }

    @Override
    public int getCommandDataType() {
        return 5;
    }
    @Override
    public int getCommandActionType() {
        return 0;
    }
}
