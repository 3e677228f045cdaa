/*
 * Integer codes for a record's state, from 0 for not uploaded through live, VOD, transferring and
 * complete to 5 for blocked.
 */
package ru.cyvavo.together.enums;

public class RecordStatus {
	public static final int NOT_UPLOADED 				= 0;
	public static final int IS_LIVE						= 1;
	public static final int IS_VOD 						= 2;
	public static final int UPLOADING_OR_DOWLOADING		= 3;
	public static final int COMPLETE					= 4;
	public static final int PROGRESS_IS_BLOCKED			= 5;

}
