/*
 * What is shared: several links, one record or one album.
 */
package ru.cyvavo.together.enums;

public enum SharingContentTypes {
	MULTI_LINKS,
	SINGLE_RECORD,
	SINGLE_ALBUM;

}
