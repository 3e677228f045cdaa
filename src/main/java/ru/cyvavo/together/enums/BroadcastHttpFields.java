/*
 * Parameter names for broadcast requests, covering title, time period, duration, owner, location,
 * tags, albums, share state, paging and ids.
 */
package ru.cyvavo.together.enums;

public class BroadcastHttpFields {
	public static final String TITLE			= "title";
	public static final String PERIOD_START		= "period_start";
	public static final String PERIOD_END		= "period_end";
	public static final String DURATION		= "duration";
	public static final String OWNER_ID			= "owner_id";
	/**
	 * The key is spelled with a capital I, unlike the mongoId key used for albums.
	 */
	public static final String MONGO_ID			= "mongo_Id";
	public static final String LONGITUDE		= "longitude";
	public static final String LATITUDE			= "latitude";
	/**
	 * The local video path is sent under the external_id key.
	 */
	public static final String LOCAL_VIDEOPATH	= "external_id";
	public static final String INLINE_ITEMS_COUNT = "inline_items_count";
	public static final String CREATED			= "created";
	/**
	 * Uses the same album_ids key as PhotoHttpFields.ALBUMS.
	 */
	public static final String ALBUMS			= "album_ids";
	public static final String SHARE_STATE		= "share_state";
	public static final String GEO_TAG			= "geo_tag";
	public static final String TAG				= "tag";
	public static final String TAGS				= "tags";
	public static final String UTC_OFFSET		= "utc_offset";
	public static final String ALBUM_ID		= "album_id";
	public static final String QUERY		= "query";
	public static final String LOCALITY		= "locality";
	public static final String LIMIT		= "limit";
	public static final String OFFSET		= "offset";
	public static final String SHORT_ID		= "short_id";
	

}
