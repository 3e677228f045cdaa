/*
 * String names for the three kinds of album content: text, photo and record.
 */
package ru.cyvavo.together.enums;

public class AlbumContentTypes {
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_PHOTO = "photo";
	public static final String TYPE_RECORD = "record";
}
