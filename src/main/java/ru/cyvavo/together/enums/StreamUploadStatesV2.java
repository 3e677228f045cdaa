/*
 * Steps of a streamed upload, numbered 0 to 4 from start through prepare, balancer and loading to
 * finish.
 */
package ru.cyvavo.together.enums;

public class StreamUploadStatesV2 {
	public static final int START 			= 0;
	public static final int PREPARE 		= 1;
	public static final int BALANCER 		= 2;
	public static final int LOADING 		= 3;
	public static final int FINISH 			= 4;
}
