/*
 * Extends the center-crop processor so that each cropped image is also tilted by a random angle
 * through a native bitmap holder. Successive calls alternate the tilt direction through a sign
 * flag shared by all processors. Each loader thread gets its own holder from a static map, created
 * on first use and reused afterwards.
 */
package ru.cyvavo.together.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import ru.cyvavo.together.jni.JniBitmapHolder;

public class ScreenBitmapRotatedPostProcessor extends ScreenBitmapPostProcessor {
	/**
	 * Keyed by thread id and shared by every instance, so each thread keeps one native holder
	 * across images.
	 */
	private static Map<Long, JniBitmapHolder> jniMap;
	private int maxAngle;
	
	public ScreenBitmapRotatedPostProcessor(Context context, int maxRotationAngle) {
		super(context);
		this.maxAngle = maxRotationAngle;
		if (ScreenBitmapRotatedPostProcessor.jniMap == null) {
			ScreenBitmapRotatedPostProcessor.jniMap = new HashMap<Long, JniBitmapHolder>();
		}
	}

	@Override
	public Bitmap process(Bitmap loadedImage) {
		Bitmap img;

		// The parent's crop runs first; only its result is rotated.
		Bitmap departedImg = super.process(loadedImage);
		
		if (departedImg == null) {
			img = null;
		} else {
			Bitmap rotated = rotateBitmap(departedImg);
			WeakReference<Bitmap> result = new WeakReference<Bitmap>(rotated);
			if (rotated!=null) img = rotated; else img = departedImg;
		}
		return img;
	}
	
	protected Bitmap rotateBitmap(Bitmap bmp) {
		// nextInt yields 0 to maxAngle-1 and throws for a non-positive bound; with maxAngle 5 the
		// angle falls in -4..4. Flipping sign makes consecutive images tilt in opposite
		// directions.
		int rand = ScreenBitmapPostProcessor.sign * ScreenBitmapPostProcessor.rand.nextInt(this.maxAngle);
		ScreenBitmapPostProcessor.sign *= -1;
		// A zero angle skips the native round trip and returns the bitmap as is.
		if (rand != 0) {
			Long treadId = Thread.currentThread().getId();
			JniBitmapHolder jniBitmap;
			// Locks on the class so concurrent threads cannot corrupt the shared HashMap while
			// looking up or inserting holders.
			synchronized (ScreenBitmapRotatedPostProcessor.class) {
				if(ScreenBitmapRotatedPostProcessor.jniMap.containsKey(treadId) && ScreenBitmapRotatedPostProcessor.jniMap.get(treadId)!=null) {
					jniBitmap = ScreenBitmapRotatedPostProcessor.jniMap.get(treadId);
				} else {
					ScreenBitmapRotatedPostProcessor.jniMap.put(treadId, new JniBitmapHolder());
					jniBitmap = ScreenBitmapRotatedPostProcessor.jniMap.get(treadId);
				}
			}
			// Store, rotate and fetch must run in this order; getBitmapAndFree returns the rotated
			// copy and empties the holder for the thread's next image.
			jniBitmap.storeBitmap(bmp);
			jniBitmap.rotateBitmapByAngle(rand);
			bmp = jniBitmap.getBitmapAndFree();
		}
		return bmp;
	}
	
	
}
