/*
 * Integer codes for an album movie's display state, from zero for empty up to six for downloading,
 * and -1 for unknown.
 */
package ru.cyvavo.together.enums;

public class AlbumServersideStatusToView {
	public static final int MOVIE_EMPTY				= 0;
	public static final int MOVIE_LOCAL 			= 1;
	public static final int MOVIE_QUEUED			= 2;
	public static final int MOVIE_UPLOADING			= 3;
	public static final int MOVIE_PROCESSING		= 4;
	public static final int MOVIE_READY				= 5;
	public static final int MOVIE_DOWNLOADING		= 6;
	public static final int UNKNOWN					= -1;
}
