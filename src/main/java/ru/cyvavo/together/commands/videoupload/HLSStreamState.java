/*
 * String constants naming the HLS stream states: ready, error, uploading and encoding.
 */
package ru.cyvavo.together.commands.videoupload;

public class HLSStreamState {

    public static final String READY = "READY";

    public static final String ERROR = "ERROR";

    public static final String UPLOADING = "UPLOADING";

    public static final String ENCODING = "ENCODING";
}
