/*
 * Integer codes telling which transfer a progress value belongs to.
 */
package ru.cyvavo.together.enums;

public class ProgressTypes {
	public static final int RECORD_UPLOADING 	= 0;
	public static final int RECORD_DOWNLOADING 	= 1;
	public static final int ALBUM_DOWNLOADING 	= 2;
}
