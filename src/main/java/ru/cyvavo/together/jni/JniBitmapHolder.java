package ru.cyvavo.together.jni;

import android.graphics.Bitmap;

/**
 * Holds one bitmap's pixels in native memory (JniBitmapOperations) so they can be transformed
 * there without a second Java bitmap. Store, transform, then take the bitmap back out, which frees
 * the native copy. One holder is used by one thread at a time.
 */
public class JniBitmapHolder {
    // Address of the native pixel store; 0 when nothing is held.
    private long handle = 0;

    public JniBitmapHolder() {
    }

    private native long jniStoreBitmapData(Bitmap bitmap);

    private native void jniRotateBitmapByAngle(long handle, int angle);

    private native Bitmap jniGetBitmapFromStoredBitmapData(long handle);

    private native void jniFreeBitmapData(long handle);

    /**
     * Copies the bitmap's pixels into native memory, replacing what was held before.
     */
    public void storeBitmap(Bitmap bitmap) {
        freeBitmap();
        handle = jniStoreBitmapData(bitmap);
    }

    /**
     * Turns the held picture clockwise by angle degrees. The picture grows to the rotated bounds;
     * the uncovered corners are transparent.
     */
    public void rotateBitmapByAngle(int angle) {
        if (handle != 0) {
            jniRotateBitmapByAngle(handle, angle);
        }
    }

    /**
     * A new ARGB_8888 bitmap of the held pixels, or null when nothing is held; the native copy is
     * freed.
     */
    public Bitmap getBitmapAndFree() {
        Bitmap bitmap = handle != 0 ? jniGetBitmapFromStoredBitmapData(handle) : null;
        freeBitmap();
        return bitmap;
    }

    private void freeBitmap() {
        if (handle != 0) {
            jniFreeBitmapData(handle);
            handle = 0;
        }
    }
}
