/*
 * Writes a blank 400×300 PNG to external storage, opens PhotoEditorActivity with the image path,
 * and feeds its image view hand-built multi-touch events. The test asserts that the image matrix
 * changes after a two-finger quarter turn, and changes again after a one-finger drag. It keeps
 * copies of the matrix so that each step is compared with the value before it.
 */
package ru.cyvavo.together.views.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import ru.cyvavo.together.PhotoEditorActivity;
import ru.cyvavo.together.R;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Turning two fingers rotates the photo in the editor, and dragging moves it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorGesturesTest {

    @Test
    public void rotateAndMoveChangeThePhotoMatrix() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        // A transparent ARGB image saved at quality 100; only its size matters to the matrix.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class);
        intent.putExtra("localImagePath", "/photo.png");
        PhotoEditorActivity activity = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        // Runs the pending main-looper work so that the image and its matrix are set before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = (ImageView) activity.findViewById(R.id.photo_editor_image);

        // Copied, because the view can change the matrix object it returns, and the copy keeps the
        // starting value.
        Matrix before = new Matrix(image.getImageMatrix());
        // The second finger circles a quarter turn around the first.
        image.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        // The pointer index 1 shifted into the action marks the second finger as the one going
        // down, at (200, 100).
        image.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        // The second finger moves from (200, 100) to (100, 200) while the first stays at (100,
        // 100). The line between them turns from 0° to 90° in screen coordinates, a quarter turn.
        image.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 100, 200));
        Matrix rotated = new Matrix(image.getImageMatrix());
        assertFalse(before.equals(rotated));
        image.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 200));
        image.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 100));

        // One finger drags.
        image.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        // The single finger's focus moves by (-40, +30), which should shift the photo.
        image.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 60, 130));
        image.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 60, 130));
        assertFalse(rotated.equals(image.getImageMatrix()));
    }

    private static MotionEvent event(int action, float... xy) {
        // Each pair of values gives one pointer, and an odd trailing value is dropped by the
        // integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so index 1 in the pointer-down and pointer-up
            // actions is the finger with id 1.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the coordinates come meta state and button state 0, x and y precision 1, and
        // device id, edge flags, source and flags 0. Down time and event time are both 0 for every
        // event.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
