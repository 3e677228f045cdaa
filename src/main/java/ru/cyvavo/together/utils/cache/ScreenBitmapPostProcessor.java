/*
 * Image-loader post-processor that crops each decoded bitmap around its center to the aspect ratio
 * of the video-preview frame drawable. The frame is measured once into static fields shared by
 * every instance, and subclasses reuse the same flow. process calls resize, and when resize yields
 * nothing or memory runs out, the loaded bitmap is passed through unchanged.
 */
package ru.cyvavo.together.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.lang.ref.WeakReference;
import java.util.Random;

import ru.cyvavo.core.utils.log.TLog;

public class ScreenBitmapPostProcessor implements BitmapProcessor{
	private static float scaleFactor = 0; 
	private static Rect screenRectangle;
	protected Context context;
	protected static int sign = 1;
	protected static Random rand = new Random();
	private static int realWidth, realHeight;
	private static float ratio;
	private static Paint innerShadowPaint;
	private final static int defHalfW = 0, defHalfH = 0; //for vertical layout
	private final static int defBackW = 360, defBackH = 281;
	

	
	/**
	 * Calls the overridable init, so a subclass's init runs in place of this one before the
	 * subclass constructor body runs.
	 */
	public ScreenBitmapPostProcessor(Context context) {
		this.context = context;
		init();
	}
	
	protected void init() {
		// Zero sizes mean the template has not been measured yet; after the first instance these
		// statics stay set for the life of the process.
		if (realWidth == 0 && realHeight == 0) {
			Bitmap defaultBackground = StaticResources.getVideoPreviewBackBitmap();
			realWidth = defaultBackground.getWidth();
			realHeight = defaultBackground.getHeight();
			scaleFactor = (float) realWidth / defBackW;
			scaleFactor = (float) Math.round(scaleFactor * 100) / 100;
			ratio = (float) realWidth/realHeight;
			
			int left = (int) Math.floor(scaleFactor * defHalfW);
			int top = (int) Math.floor(scaleFactor * defHalfH);
			int right = (int) Math.floor(scaleFactor * defBackW);
			int bottom = (int) Math.floor(scaleFactor * defBackH);
			// For example, if the frame decodes 720 px wide, scaleFactor = 720/360 = 2.0 and the
			// rectangle spans (0, 0) to (720, 562).
			screenRectangle = new Rect(left, top, right, bottom);
			
			innerShadowPaint = new Paint();

		}
	} 

	@Override
	public Bitmap process(Bitmap loadedImage) {
		Bitmap img;
		if (loadedImage == null) { 
			img = null;
		} else {
			Bitmap result = null;
			try {
				result = resize(loadedImage);
			} catch(OutOfMemoryError e) {
				TLog.e(this, "BitmapPostProcessor OutOfMemory on resize ", e.getMessage());
			}
			// resize returns null when the ratios are equal, which also keeps the original.
			if (result != null) img = result; else img = loadedImage;
		}
		return img;
	}
		
	private Bitmap resize(Bitmap screen) throws OutOfMemoryError {
		Bitmap resultBitmap = null;
		if (screen == null)return resultBitmap;
		float currentRatio = (float)screen.getWidth()/screen.getHeight();
		float scaleFactorW, scaleFactorH, tmpDiff, centerCrop;
		// The image is wider than the template, so full height is kept and equal strips are cut
		// from left and right. For example, with a 720x562 template and a 1920x1080 image:
		// scaleFactorH ≈ 0.5204, kept width ≈ 1383.6, tmpDiff ≈ 536.4, so the crop starts at x =
		// 268 with width 1384.
		if (currentRatio > ratio) { //Need to cut at horizontal
			scaleFactorH = (float) (realHeight + defHalfH)/screen.getHeight();
			tmpDiff = screen.getWidth() - ((float) (realWidth + defHalfW)/scaleFactorH);
			centerCrop = tmpDiff/2;
			resultBitmap = Bitmap.createBitmap(screen, Math.round(centerCrop), 0, Math.round(screen.getWidth() - tmpDiff), screen.getHeight());
		}
		else if (currentRatio < ratio) { //Need to cut at vertical
			scaleFactorW = (float) (realWidth + defHalfW)/screen.getWidth();
			tmpDiff = screen.getHeight() - ((float) (realHeight -0)/scaleFactorW);
			centerCrop = tmpDiff/2;
			resultBitmap = Bitmap.createBitmap(screen, 0, Math.round(centerCrop), screen.getWidth(), Math.round(screen.getHeight() - tmpDiff));
		}
		return resultBitmap;
	}
}
