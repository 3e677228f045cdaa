/*
 * Trims a video synchronously through the model's convertVideoManager, and whatever string convert
 * returns becomes errorResult.
 */
package ru.cyvavo.together.commands.trimvideo;

import ru.cyvavo.together.model.Model;

public class EditVideoSoftware implements Runnable {

    private final String inputFile;
    private final String outputFile;
    private final float startCutTime;

    private final float endCutTime;
    public String errorResult;

    public EditVideoSoftware(final String inputFile, final String outputFile,
                             final float startCutTime, float endCutTime) {
        super();
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.startCutTime = startCutTime;
        this.endCutTime = endCutTime;
    }

    @Override
    public void run() {
        errorResult = "HLS_INIT_NO_ERRORS";
        // The cut times are cast to int, dropping fractions, so 2.9 becomes 2. convert's result
        // replaces the preset sentinel.
        errorResult = Model.getInstance().convertVideoManager.convert(inputFile, outputFile, (int) startCutTime,
                (int) endCutTime);
    }
}
