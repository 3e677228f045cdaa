/*
 * Key names for an album's title, border, items and Mongo id fields.
 */
package ru.cyvavo.together.enums;

public class AlbumHttpFields {
	public static final String TITLE			= "title";
	public static final String BORDER			= "border";
	public static final String ITEMS			= "items";
	public static final String MONGO_ID			= "mongoId";
}
