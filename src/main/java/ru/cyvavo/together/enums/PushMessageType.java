/*
 * String types of push messages about record and album downloads, YouTube actions and album
 * transcoding.
 */
package ru.cyvavo.together.enums;

public class PushMessageType {
	public static final String RECORD_DOWNLOAD	= "record_download";
	public static final String RECORD_YOUTUBE	= "record_youtube";
	public static final String ALBUM_DOWNLOAD 	= "album_download";
	public static final String ALBUM_YOUTUBE 	= "album_youtube";
	public static final String ALBUM_TRANSCODED	= "album_transcoded";

	
}
