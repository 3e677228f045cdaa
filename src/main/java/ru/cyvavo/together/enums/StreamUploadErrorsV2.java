/*
 * Error names for a streamed upload, covering none, balancer failures, segment sending, client IO,
 * cloud limit and network problems; each value equals its constant's name.
 */
package ru.cyvavo.together.enums;

public class StreamUploadErrorsV2 {
	public static final String NONE 			= "NONE";
	public static final String BALANCER_SERVER_ERROR = "BALANCER_SERVER_ERROR";
	public static final String BALANCER_RESET_ERROR = "BALANCER_RESET_ERROR";
	public static final String SEND_SEGMENT_ERROR = "SEND_SEGMENT_ERROR";
	public static final String BALANCER_IO_ERROR = "BALANCER_IO_ERROR";
	public static final String CLIENT_IO_ERROR = "CLIENT_IO_ERROR";
	public static final String CLOUD_LIMIT = "CLOUD_LIMIT";
	public static final String NETWORK_PROBLEM = "NETWORK_PROBLEM";
}
