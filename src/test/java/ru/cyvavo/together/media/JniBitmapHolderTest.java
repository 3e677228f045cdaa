/*
 * Loads the native JniBitmapOperations library, stores a 3×1 red, green, blue bitmap in a
 * JniBitmapHolder, rotates it by 90 and takes it back. The result must be 1×3 with the colours top
 * to bottom, and a second take must return null once the first has freed the held bitmap.
 */
package ru.cyvavo.together.media;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.cyvavo.together.jni.JniBitmapHolder;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JniBitmapHolderTest {

    @Test
    public void rotatesClockwiseByQuarterTurn() {
        // The native library is loaded before any holder call; loadLibrary throws
        // UnsatisfiedLinkError if it can't be found.
        System.loadLibrary("JniBitmapOperations");
        Bitmap source = Bitmap.createBitmap(new int[]{Color.RED, Color.GREEN, Color.BLUE}, 3, 1, Bitmap.Config.ARGB_8888);

        JniBitmapHolder holder = new JniBitmapHolder();
        holder.storeBitmap(source);
        holder.rotateBitmapByAngle(90);
        Bitmap rotated = holder.getBitmapAndFree();

        assertEquals(1, rotated.getWidth());
        assertEquals(3, rotated.getHeight());
        // A clockwise quarter turn of one row maps x to y: (0,0) stays at the top, (1,0) goes to
        // (0,1) and (2,0) to (0,2).
        assertEquals(Color.RED, rotated.getPixel(0, 0));
        assertEquals(Color.GREEN, rotated.getPixel(0, 1));
        assertEquals(Color.BLUE, rotated.getPixel(0, 2));
        // Nothing is held any more.
        assertEquals(null, holder.getBitmapAndFree());
    }
}
