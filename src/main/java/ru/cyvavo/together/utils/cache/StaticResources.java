/*
 * Lazily built, process-wide caches of decoded drawables and image-loader display options. Each
 * getter decodes or builds its object on first call, using the application instance's resources,
 * and returns that same object on later calls. The processors read the template bitmaps to measure
 * crop ratios, and clearViewOptions drops two of the option sets so they are rebuilt on the next
 * request.
 */
package ru.cyvavo.together.utils.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;

public class StaticResources {
	private static Bitmap VIDEO_PREVIEW_BACK_BITMAP;
	private static Bitmap VIDEO_PREVIEW_ALBUM_EMPTY_BITMAP;
	private static Bitmap VIDEO_PREVIEW_CHANGE_BITMAP;
	private static Bitmap VIDEO_PREVIEW_PLAY_BITMAP;
	
	public static int PHOTO_PREVIEW_BACK_WIDTH;
	public static int PHOTO_PREVIEW_BACK_HEIGHT;
	public static float ALBUM_VIEW_RATIO = 3.8297873f;
	public static float GROOUP_VIEW_RATIO = 1.3782052f;
	public static float PHOTO_PREVIEW_BACK_IMAGE_AR;
	
	/**{@link DisplayImageOptions} for snapshot views (grid, media player)*/
	private static DisplayImageOptions SNAPSHOT_VIEW_OPTIONS;
	/**{@link DisplayImageOptions} for album view*/
	private static DisplayImageOptions ALBUM_VIEW_OPTIONS;

	/**{@link DisplayImageOptions} for square thumb snapshot views*/
	private static DisplayImageOptions SQUARE_VIEW_OPTIONS;

	/**
	 * The first call decodes the drawable; later calls return the same Bitmap object, so callers
	 * should read its size rather than modify it.
	 */
	public static Bitmap getVideoPreviewBackBitmap(){
		if (VIDEO_PREVIEW_BACK_BITMAP == null) VIDEO_PREVIEW_BACK_BITMAP = BitmapFactory.decodeResource(TogetherApplication.getInstance().getResources(), R.drawable.content_block_video_frame);
		return VIDEO_PREVIEW_BACK_BITMAP;
	}
	
	public static Bitmap getVideoPreviewAlbumEmptyBitmap(){
		if (VIDEO_PREVIEW_ALBUM_EMPTY_BITMAP == null) VIDEO_PREVIEW_ALBUM_EMPTY_BITMAP = BitmapFactory.decodeResource(TogetherApplication.getInstance().getResources(), R.drawable.content_block_album_empty);
		return VIDEO_PREVIEW_ALBUM_EMPTY_BITMAP;
	}
	
	public static Bitmap getVideoPreviewChangeBitmap(){
		if (VIDEO_PREVIEW_CHANGE_BITMAP == null) VIDEO_PREVIEW_CHANGE_BITMAP = BitmapFactory.decodeResource(TogetherApplication.getInstance().getResources(), R.drawable.video_preview_change_image);
		return VIDEO_PREVIEW_CHANGE_BITMAP;
	}
	
	public static Bitmap getVideoPreviewPlayBitmap(){
		if (VIDEO_PREVIEW_PLAY_BITMAP == null) VIDEO_PREVIEW_PLAY_BITMAP = BitmapFactory.decodeResource(TogetherApplication.getInstance().getResources(), R.drawable.video_preview_play);
		return VIDEO_PREVIEW_PLAY_BITMAP;
	}

	/**
	 * The stub id matters only on the first call or after clearViewOptions; later calls return the
	 * cached options whatever id is passed.
	 */
	public static DisplayImageOptions getSnapshotViewOptions(int stubResourceId) {
		if (SNAPSHOT_VIEW_OPTIONS == null) {
			DisplayImageOptions.Builder defaultOptionsBuilder = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.resetViewBeforeLoading(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565);
			
			// Zero means no placeholder, so the loader shows nothing while loading, for an empty
			// URI or on failure.
			if (stubResourceId != 0) {
				defaultOptionsBuilder
				.showImageOnLoading(stubResourceId)
				.showImageForEmptyUri(stubResourceId)
				.showImageOnFail(stubResourceId);
			}
			
			SNAPSHOT_VIEW_OPTIONS = defaultOptionsBuilder.build();

		}
		return SNAPSHOT_VIEW_OPTIONS;
	}

	/**
	 * Built like the snapshot options but without resetting the view first, and it applies EXIF
	 * orientation when decoding.
	 */
	public static DisplayImageOptions getAlbumViewOptions(int stubResourceId) {
		if (ALBUM_VIEW_OPTIONS == null) {
			DisplayImageOptions.Builder defaultOptionsBuilder = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565);
			
			if (stubResourceId != 0) {
				defaultOptionsBuilder
				.showImageOnLoading(stubResourceId)
				.showImageForEmptyUri(stubResourceId)
				.showImageOnFail(stubResourceId);
			}
			
			ALBUM_VIEW_OPTIONS = defaultOptionsBuilder.build();

		}
		return ALBUM_VIEW_OPTIONS;
	}

	/**
	 * Uses a fixed no_image placeholder and sets no scale type, so the loader's default scaling
	 * applies.
	 */
	public static DisplayImageOptions getSquareViewOptions() {
		if (SQUARE_VIEW_OPTIONS == null) {
			DisplayImageOptions.Builder defaultOptionsBuilder = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.no_image)
			.showImageForEmptyUri(R.drawable.no_image)
			.showImageOnFail(R.drawable.no_image)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory(true)
			.cacheOnDisk(true);
			SQUARE_VIEW_OPTIONS = defaultOptionsBuilder.build();
		}
		return SQUARE_VIEW_OPTIONS;
	}


	/**Clear all views option to recreate it on fly */
	public static void clearViewOptions() {
		// Square options are not cleared here, so they keep their first build for the life of the
		// process.
		SNAPSHOT_VIEW_OPTIONS = null;
		ALBUM_VIEW_OPTIONS = null;
	}
}
