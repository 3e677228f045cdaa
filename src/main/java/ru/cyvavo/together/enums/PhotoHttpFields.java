/*
 * Form field names for photo requests, covering the file, albums, title, duration and effects.
 */
package ru.cyvavo.together.enums;

/**
 * Константы для запросов требующих обработки фоток
 *
 */
public class PhotoHttpFields {
	public static final String FILE 			= "file";
	public static final String ALBUMS 			= "album_ids";
	public static final String TITLE 			= "title";
	public static final String DURATION 		= "duration";
	public static final String EFFECTS 			= "effects";
}
