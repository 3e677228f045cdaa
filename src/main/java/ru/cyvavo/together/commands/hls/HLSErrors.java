/*
 * Holds the status strings returned by the native HLS initialisation, one success value and one
 * per failing setup stage. HLSInitMediaCommand compares the returned status with
 * HLS_INIT_NO_ERRORS and stores any other value as the upload error code.
 */
package ru.cyvavo.together.commands.hls;

/**
 * Коды ошибок HLS
 * <br>
 * Содержит коды ошибок, получемые при обработке, возвращаемые из нативной части
 */

public class HLSErrors {
    /**
     * The only value treated as success; it is compared by equals, not by reference.
     */
    public static final String HLS_INIT_NO_ERRORS = "HLS_INIT_NO_ERRORS";
    /**
     * The entries from here to HLS_INIT_AV_OPT_SET_ERROR each name a context, stream, codec,
     * filter or option setup step that failed.
     */
    public static final String HLS_INIT_ALLOC_CONTEXT_ERROR = "HLS_INIT_ALLOC_CONTEXT_ERROR";
    public static final String HLS_INIT_ALLOC_OUTPUT_CONTEXT_ERROR = "HLS_INIT_ALLOC_OUTPUT_CONTEXT_ERROR";
    public static final String HLS_INIT_OPEN_INPUT_ERROR = "HLS_INIT_OPEN_INPUT_ERROR";
    public static final String HLS_INIT_OUTPUT_FORMAT_NOT_FOUND = "HLS_INIT_OUTPUT_FORMAT_NOT_FOUND";
    public static final String HLS_INIT_SETUP_VIDEO_CODECS_ERROR = "HLS_INIT_SETUP_VIDEO_CODECS_ERROR";
    public static final String HLS_INIT_NEW_VIDEO_STREAM_ERROR = "HLS_INIT_NEW_VIDEO_STREAM_ERROR";
    public static final String HLS_INIT_VIDEO_GET_DEFAULTS_ERROR = "HLS_INIT_VIDEO_GET_DEFAULTS_ERROR";
    public static final String HLS_INIT_BITSTREAM_FILTER_ERROR = "HLS_INIT_BITSTREAM_FILTER_ERROR";
    public static final String HLS_INIT_SETUP_AUDIO_CODECS_ERROR = "HLS_INIT_SETUP_AUDIO_CODECS_ERROR";
    public static final String HLS_INIT_NEW_AUDIO_STREAM_ERROR = "HLS_INIT_NEW_AUDIO_STREAM_ERROR";
    public static final String HLS_INIT_AUDIO_GET_DEFAULTS_ERROR = "HLS_INIT_AUDIO_GET_DEFAULTS_ERROR";
    public static final String HLS_INIT_AV_OPT_SET_ERROR = "HLS_INIT_AV_OPT_SET_ERROR";
    /**
     * These last two report an input codec that is not accepted, as opposed to a setup step
     * failing.
     */
    public static final String HLS_INIT_WRONG_VIDEO_CODEC = "HLS_INIT_WRONG_VIDEO_CODEC";
    public static final String HLS_INIT_WRONG_AUDIO_CODEC = "HLS_INIT_WRONG_AUDIO_CODEC";
}
