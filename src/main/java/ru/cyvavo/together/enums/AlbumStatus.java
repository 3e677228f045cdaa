/*
 * Integer codes for an album's transcoding and download state, from 0 for not transcoded to 5 for
 * blocked progress.
 */
package ru.cyvavo.together.enums;

public class AlbumStatus {
	public static final int NOT_TRANSCODED		= 0;
	public static final int IN_PROGRESS			= 1;
	public static final int READY_TO_USE		= 2;
	public static final int DOWLOADING			= 3;
	public static final int COMPLETE_DOWNLOADING 	= 4;
	public static final int PROGRESS_IS_BLOCKED 	= 5;

}
