/*
 * Trims and rotates a video through the model's hardwareEdit.cutUsingSurfaces and records the
 * outcome only in errorResult, with no callback. Times and rotation are passed through unscaled.
 */
package ru.cyvavo.together.commands.trimvideo;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.media.video.EditVideo;
import ru.cyvavo.together.model.Model;

public class EditVideoHardwareFFMPEG implements Runnable {
    private final String inputFile;
    private final String outputFile;
    private final float startCutTime;
    private final float endCutTime;
    private final EditVideo.Rotation rotation;
    public String errorResult;

    public EditVideoHardwareFFMPEG(String inputFile, String outputFile, float startCutTime, float endCutTime, EditVideo.Rotation rotation){
        super();
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.startCutTime = startCutTime;
        this.endCutTime = endCutTime;
        this.rotation = rotation;
    }

    @Override
    public void run() {
        errorResult = "HLS_INIT_NO_ERRORS";
        // With no rotation and both times zero there is nothing to do, so NOT_ROTATED is stored
        // without calling the editor.
        if (rotation == EditVideo.Rotation.NONE && startCutTime == 0 && endCutTime == 0) {
            errorResult = EditVideoErrors.NOT_ROTATED;
        } else {
            try {
                int result = Model.getInstance().hardwareEdit.cutUsingSurfaces(inputFile, outputFile, startCutTime, endCutTime, rotation);
                // A negative return or any exception becomes ERROR; zero or a positive value keeps
                // the success sentinel.
                if (result < 0) {
                    errorResult = EditVideoErrors.ERROR;
                }
            } catch (Exception e){
                TLog.e(this, "Error cut using surfaces", TLog.getStackTraceString(e));
                errorResult = EditVideoErrors.ERROR;
            }
        }
    }
}
