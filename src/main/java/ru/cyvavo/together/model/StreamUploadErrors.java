/*
 * Defines the string codes used to report stream upload failures, grouped by stage. The stages are
 * service setup, balancer and start/stop recording, chunk upload, and other network or erase
 * operations. Receivers compare the values as plain strings, so each constant's value, not its
 * name, is what identifies a case.
 */
package ru.cyvavo.together.model;

/**
 * This class combines strings for errors of stream uploading.<br>
 * It also consists of some network errors or
 * strings that indicates cause of a crash of a uploading service
 */
public class StreamUploadErrors {
    
    /**
     * Code meaning that no error occurred.
     */
    public static final String NONE = "NONE";
    
	//*****************************************************************
    //**************** PART I Service initialization error ************
    //*****************************************************************
    public static final String ENCODING_INIT_ERROR = "ENCODING_INIT_ERROR";

    //*****************************************************************
    //**************** PART II Start / Stop recording -> `INTERNAL` *
    //*****************************************************************
	// ****************************************************************
	// ************************** Stream Balancer **************************
	// ****************************************************************
	public static final String BALANCER_IO_ERROR = "BALANCER_CLIENT_PROTOCOL_ERROR";
	/**
	 * This constant and BALANCER_XML_PARSE_ERROR reuse BALANCER_IO_ERROR's value, so all three
	 * compare equal and a receiver cannot tell them apart by string.
	 */
	public static final String BALANCER_CLIENT_PROTOCOL_ERROR = BALANCER_IO_ERROR;
	public static final String BALANCER_XML_PARSE_ERROR = BALANCER_IO_ERROR;
	/**
	 * This value and the reset code each have their own string, distinct from the shared balancer
	 * I/O value above.
	 */
	public static final String BALANCER_SERVER_ERROR = "BALANCER_SERVER_ERROR";
	public static final String BALANCER_RESET_ERROR = "BALANCER_RESET_ERROR";
	// ****************************************************************
	// ************************** FFMpeg **************************
	// ****************************************************************
	public static final String HLS_INIT_OPEN_INPUT_ERROR = "HLS_INIT_OPEN_INPUT_ERROR";
	public static final String HLS_INIT_WRONG_VIDEO_CODEC = "HLS_INIT_WRONG_VIDEO_CODEC";
	public static final String HLS_INIT_WRONG_AUDIO_CODEC = "HLS_INIT_WRONG_AUDIO_CODEC";

    /**
     * Start and stop codes each have a separate value, so a receiver can tell which call failed
     * and whether it was classed as I/O or protocol.
     */
    public static final String START_RECORD_CLIENT_IO_ERROR = "START_RECORD_CLIENT_IO_ERROR";
    public static final String START_RECORD_CLIENT_PROTOCOL_ERROR = "START_RECORD_CLIENT_PROTOCOL_ERROR";
    public static final String STOP_RECORD_CLIENT_IO_ERROR = "STOP_RECORD_CLIENT_IO_ERROR";
    public static final String STOP_RECORD_CLIENT_PROTOCOL_ERROR = "STOP_RECORD_CLIENT_PROTOCOL_ERROR";

    //*****************************************************************
    //**************** PART III Store data to Server -> `EXTERNAL` **
    //*****************************************************************
    public static final String SEND_CHUNK_ERROR = "SEND_CHUNK_ERROR";
    /**
     * Each chunk variant is its own string, so none of them equals plain SEND_CHUNK_ERROR when
     * compared.
     */
    public static final String SEND_CHUNK_ERROR_NO_FILE = "SEND_CHUNK_ERROR_NO_FILE";
    public static final String SEND_CHUNK_ERROR_NUMBER_IS_MORE_THAN_DESIRED = "SEND_CHUNK_ERROR_NUMBER_IS_MORE_THAN_DESIRED";
    public static final String SEND_CHUNK_ERROR_NUMBER_IS_LESS_THAN_DESIRED = "SEND_CHUNK_ERROR_NUMBER_IS_LESS_THAN_DESIRED";

    //*****************************************************************
    //**************** PART IV None of `internal` nor `external` ****
    //*****************************************************************
    /** Network problem outside of the app's responsibility. */
    public static final String NETWORK_PROBLEM = "USE_CELLULAR_ERROR";

	/**
	 * The erase codes each carry a unique value, unlike the balancer group.
	 */
	public static final String ERASE_VIDEO_XML_PARSE_ERROR = "ERASE_VIDEO_XML_PARSE_ERROR";
    public static final String ERASE_VIDEO_CLIENT_PROTOCOL_ERROR = "ERASE_VIDEO_CLIENT_PROTOCOL_ERROR";
    public static final String ERASE_VIDEO_IO_ERROR = "ERASE_VIDEO_IO_ERROR";
    public static final String ERASE_VIDEO_UNKNOWN_HOST = "ERASE_VIDEO_UNKNOWN_HOST";
    public static final String ERASE_VIDEO_SERVER_ERROR = "ERASE_VIDEO_SERVER_ERROR";

}
