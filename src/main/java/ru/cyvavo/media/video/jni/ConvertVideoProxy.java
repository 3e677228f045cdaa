/*
 * Java side of a native video converter. The constructor sets up the native transcoder, convert
 * logs the request and runs the native conversion of inputFile into outputFile between the two cut
 * times, and endFileProcessing only logs completion.
 */
package ru.cyvavo.media.video.jni;

import ru.cyvavo.core.utils.log.TLog;

public class ConvertVideoProxy {

    public  ConvertVideoProxy() {
        initializeTranscoder();
    }

    private native void initializeTranscoder();
    private native String startConvert(String inputFile, String outputFile, int startCutTime, int endCutTime, int flags);

    public String convert(String inputFile, String outputFile, int startCutTime, int endCutTime){
        TLog.d(this, "Convert file: "+ inputFile + " to ouput file:"+outputFile + " startCutTime:" + startCutTime + " endCutTime:"+endCutTime+" STARTED");
        // The flags argument to the native call is always 0.
        return startConvert(inputFile, outputFile, startCutTime, endCutTime, 0);
    }

    public void endFileProcessing(String videoPath){
        TLog.d(this, "Convert file: "+ videoPath + " COMPLETE");
    }
}
