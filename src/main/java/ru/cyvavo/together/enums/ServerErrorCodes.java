/*
 * Numeric server error codes 610 to 616, for duplicate queue entries, missing tokens, unavailable
 * video, duplicates, transcoding in progress and empty albums.
 */
package ru.cyvavo.together.enums;

public class ServerErrorCodes {
	public static final int ERROR_CODE_RECORD_ALREADY_EXISTS_IN_QUEUE = 610;
	public static final int ERROR_CODE_NO_TOKENS = 611;
	public static final int ERROR_CODE_VIDEO_NOT_AVAILABLE = 612;
	public static final int ERROR_CODE_DUPLICATE_MERGE_TASK = 613;
	public static final int ERROR_CODE_DUPLICATE = 614;
	public static final int ERROR_CODE_TRANSCODING_IN_PROGRESS = 615;
	public static final int ERROR_CODE_NO_VIDEOS_INSIDE_ALBUM = 616;
	
}
