package ru.cyvavo.media.video;

import ru.cyvavo.core.utils.log.TLog;

/**
 * Native cutter: cuts inputFile to the window startCutTime..endCutTime and turns the picture by
 * rotation, writing outputFile. The work is done by hlsstreaminglib; a negative result is a
 * failure.
 */
public class EditVideo {

    public enum Rotation {
        NONE(0),
        ROTATE_90(90),
        ROTATE_180(180),
        ROTATE_270(270);

        private final int degrees;

        Rotation(int degrees) {
            this.degrees = degrees;
        }
    }

    public EditVideo() {
    }

    private native int startCut(String inputFile, String outputFile, float startCutTime, float endCutTime, int rotationDegrees);

    public int cutUsingSurfaces(String inputFile, String outputFile, float startCutTime, float endCutTime, Rotation rotation) {
        TLog.d(this, "Cut file: " + inputFile + " to output file:" + outputFile + " startCutTime:" + startCutTime
                + " endCutTime:" + endCutTime + " rotation:" + rotation);
        return startCut(inputFile, outputFile, startCutTime, endCutTime, rotation.degrees);
    }
}
