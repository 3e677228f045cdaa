/*
 * String states for a file's download availability, including a queued merge.
 */
package ru.cyvavo.together.enums;

public class DownloadContentStatus {
	public static final String FILE_NOT_AVAILABLE 		= "not_available";
	public static final String FILE_AVAILABLE			= "available";
	public static final String MERGE_QUEDED				= "merge_queued";
	
}
