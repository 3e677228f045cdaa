/*
 * Applies the media library's text and PNG effects to software bitmaps under Robolectric's native
 * graphics mode, so real pixels can be read back. drawsAt fills a frame with black, hands it to
 * the effect, applies it at one timestamp and scans for any changed pixel. Each test sets the
 * segment 1,000,000 to 4,000,000 and probes times inside it and on either side.
 */
package ru.cyvavo.together.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import com.intel.inde.mp.Uri;
import com.intel.inde.mp.android.graphics.VideoEffect;
import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.effects.png.PngFadeInEffect;
import com.intel.inde.mp.effects.text.HorizontalAlign;
import com.intel.inde.mp.effects.text.TextFadeInEffect;
import com.intel.inde.mp.effects.text.VerticalAlign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * The app's overlay effects draw over a frame inside their segment and leave it alone outside.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayEffectsTest {

    /**
     * Returns true at the first pixel that isn't opaque black; an untouched frame costs a full
     * width × height scan before returning false.
     */
    private static boolean drawsAt(VideoEffect effect, long time, int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        effect.setFrame(frame);
        effect.applyEffect(0, time, new float[16]);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (frame.getPixel(x, y) != Color.BLACK) return true;
            }
        }
        return false;
    }

    @Test
    public void textFadeInShowsOnlyInsideItsSegment() {
        TextFadeInEffect effect = new TextFadeInEffect(0, null, RuntimeEnvironment.getApplication(), "Hello",
                Typeface.DEFAULT, 20, Color.WHITE, Color.TRANSPARENT, HorizontalAlign.CENTER, VerticalAlign.CENTER);
        // 2,500,000 lies inside this segment, 500,000 before it and 5,000,000 after it.
        effect.setSegment(new FileSegment(1000000, 4000000));

        assertTrue(drawsAt(effect, 2500000, 200, 100));
        assertEquals(false, drawsAt(effect, 5000000, 200, 100));
        assertEquals(false, drawsAt(effect, 500000, 200, 100));
    }

    @Test
    public void pngFadeInShowsStickerOnlyInsideItsSegment() throws Exception {
        // A solid red 20×20 sticker written to a temporary PNG file, since the effect is given a
        // file Uri rather than a Bitmap.
        Bitmap sticker = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        sticker.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = File.createTempFile("sticker", ".png");
        Files.write(file.toPath(), png.toByteArray());

        // The resolution matches the 100×100 frame used below.
        PngFadeInEffect effect = new PngFadeInEffect(3000000, new Uri(file.getAbsolutePath()),
                new Resolution(100, 100), 0, null);
        effect.setSegment(new FileSegment(1000000, 4000000));

        Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        effect.setFrame(frame);
        effect.applyEffect(0, 2500000, new float[16]);
        // The centre (50,50) turns red while (5,5) stays black, so the sticker is drawn around the
        // middle without covering the corner.
        assertEquals(Color.RED, frame.getPixel(50, 50));
        assertEquals(Color.BLACK, frame.getPixel(5, 5));

        // 4,500,000 is past the segment's end of 4,000,000, so nothing may be drawn.
        assertEquals(false, drawsAt(effect, 4500000, 100, 100));
    }
}
