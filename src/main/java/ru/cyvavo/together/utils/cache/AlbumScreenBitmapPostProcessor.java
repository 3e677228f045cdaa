/*
 * Center-crops each image loaded by the image loader to the aspect ratio of the empty-album
 * drawable, in place of the video-frame template the parent class uses. The parent constructor
 * calls the overridden init, so the template size and ratio are measured from the album drawable
 * and kept in this class's own static fields. process then hands the bitmap to resize through
 * modify and falls back to the input whenever no crop is made.
 */
package ru.cyvavo.together.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

import ru.cyvavo.core.utils.log.TLog;

public class AlbumScreenBitmapPostProcessor extends ScreenBitmapPostProcessor {
	private static float scaleFactor = 0;
	private static int realWidth, realHeight;
	private final static int defHalfW = 0, defHalfH = 0; //for vertical layout
	private final static int defBackW = 1080, defBackH = 282;
	public static float ratio;

	public AlbumScreenBitmapPostProcessor(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		// Both sizes are zero only before the first instance is built, so the drawable is measured
		// once per process and later instances reuse the static values.
		if (realWidth == 0 && realHeight == 0) {
			TLog.d(this, "Make Reusable static objects");
			Bitmap defaultBackground = StaticResources.getVideoPreviewAlbumEmptyBitmap();
			realWidth = defaultBackground.getWidth();
			realHeight = defaultBackground.getHeight();
			scaleFactor = (float) realWidth / defBackW;
			// Rounds the scale to two decimals, e.g. 1620 / 1080 = 1.5 stays 1.5, while 1000 /
			// 1080 ≈ 0.9259 becomes 0.93.
			scaleFactor = (float) Math.round(scaleFactor * 100) / 100;

			// Width over height of the template; resize compares each image's ratio against it to
			// pick the crop axis.
			ratio = (float) realWidth/realHeight;
		}
	}

	@Override
	public Bitmap process(Bitmap loadedImage) {
		Bitmap img = loadedImage;
		if (loadedImage != null) {
			WeakReference<Bitmap> result = new WeakReference<Bitmap>(modify(loadedImage));
			Bitmap modified = result.get();
			// modify returns null when the image already has exactly the template ratio, so the
			// original bitmap is returned unchanged.
			if (modified != null) img = modified;
		}
		return img;
	}
	
	private Bitmap modify(Bitmap loadedImage) {
		loadedImage = resize(loadedImage);		
		return loadedImage;
	}

	private Bitmap resize(Bitmap screen) {
		Bitmap resultBitmap = null;
		if (screen == null)return resultBitmap;
		float currentRatio = (float)screen.getWidth()/screen.getHeight();
		float scaleFactorW, scaleFactorH, tmpDiff, centerCrop;
		if (currentRatio > AlbumScreenBitmapPostProcessor.ratio) { //Need to cut at horizontal
			scaleFactorH = (float) (realHeight + defHalfH)/screen.getHeight();
			tmpDiff = screen.getWidth() - ((float) (realWidth + defHalfW)/scaleFactorH);
			centerCrop = tmpDiff/2;
			resultBitmap = Bitmap.createBitmap(screen, Math.round(centerCrop), 0, Math.round(screen.getWidth() - tmpDiff), screen.getHeight());
		}
		else if (currentRatio < AlbumScreenBitmapPostProcessor.ratio) { //Need to cut at vertical
			scaleFactorW = (float) (realWidth + defHalfW)/screen.getWidth();
			tmpDiff = screen.getHeight() - ((float) (realHeight -0)/scaleFactorW);
			centerCrop = tmpDiff/2;
			resultBitmap = Bitmap.createBitmap(screen, 0, Math.round(centerCrop), screen.getWidth(), Math.round(screen.getHeight() - tmpDiff));
		}
		return resultBitmap;
	}
}
