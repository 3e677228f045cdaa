/*
 * Builds every URI from one authority string, so changing AUTHORITY moves all of them together,
 * and the provider's registration has to match it. The four by-variants extend the record path
 * with a grouping suffix.
 */
package ru.cyvavo.together.model.database;

import android.net.Uri;

/**
 * Content URIs of TogetherContentProvider. The paths are the ones its UriMatcher registers
 * under the ru.cyvavo.together authority.
 */
public class Contract {
    private static final String AUTHORITY = "ru.cyvavo.together";
    private static final String BASE = "content://" + AUTHORITY;

    public static final Uri RECORD_CONTENT_URI = Uri.parse(BASE + "/record");
    public static final Uri ALBUM_CONTENT_URI = Uri.parse(BASE + "/album");
    public static final Uri GEO_CONTENT_URI = Uri.parse(BASE + "/geotag");
    public static final Uri TAG_CONTENT_URI = Uri.parse(BASE + "/tag");
    public static final Uri USER_CONTENT_URI = Uri.parse(BASE + "/user");
    public static final Uri PHOTO_CONTENT_URI = Uri.parse(BASE + "/photo");
    public static final Uri SOUNDTRACK_CONTENT_URI = Uri.parse(BASE + "/soundtrack");
    public static final Uri PHOTO_ALBUM_CONTENT_URI = Uri.parse(BASE + "/photo_album");
    public static final Uri RECORD_ALBUM_CONTENT_URI = Uri.parse(BASE + "/record_album");
    public static final Uri RECORD_TAG_CONTENT_URI = Uri.parse(BASE + "/record_tag");
    public static final Uri PURCHASE_CONTENT_URI = Uri.parse(BASE + "/purchase");
    /**
     * The path here is text_overlay, not text.
     */
    public static final Uri TEXT_CONTENT_URI = Uri.parse(BASE + "/text_overlay");
    public static final Uri BORDER_CATEGORY_CONTENT_URI = Uri.parse(BASE + "/border_category");
    public static final Uri BORDER_CONTENT_URI = Uri.parse(BASE + "/border");
    public static final Uri STICKER_CATEGORY_CONTENT_URI = Uri.parse(BASE + "/sticker_category");
    public static final Uri STICKER_CONTENT_URI = Uri.parse(BASE + "/sticker");
    public static final Uri ALBUM_TRANSITION_CONTENT_URI = Uri.parse(BASE + "/album_transition");

    public static final Uri CONTENT_URI_BY_DATE = Uri.parse(BASE + "/record/bydate");
    public static final Uri CONTENT_URI_BY_GEO = Uri.parse(BASE + "/record/bygeo");
    public static final Uri CONTENT_URI_BY_TAG = Uri.parse(BASE + "/record/bytag");
    public static final Uri CONTENT_URI_BY_ALBUM = Uri.parse(BASE + "/record/byalbum");

    /**
     * Marks the tables whose rows can be items of an album (records and photos).
     */
    public interface BaseAlbumItemTable {
    }
}
