/*
 * Row types for a soundtrack list, a header or local or remote library items, with ids for the two
 * library headers.
 */
package ru.cyvavo.together.enums;

public class SoundtrackTypes {
	public static final int HEADER	= 0;
	public static final int LOCAL_LIBRARY	= 1;
	public static final int REMOTE_LIBRARY	= 2;
	public static final String LOCAL_LIB_HEADER_ID	= "local_lib";
	public static final String REMOTE_LIB_HEADER_ID	= "remote_lib";

}
