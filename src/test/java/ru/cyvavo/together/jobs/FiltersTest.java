package ru.cyvavo.together.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.cyvavo.together.AddVideoEffectActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.views.contentcontainer.ContentContainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 32: AddVideoEffectActivity applies the picked filter (sepia) to the record's video for
 * premium users only; st_menu_save returns the new video (contentDestination). The preview shows
 * the record's snapshot with the picked filter over it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersTest {

    @Test
    public void filteredVideoIsReturned() throws Exception {
        Activity editor = EditorFixture.open(AddVideoEffectActivity.class, "contentSource", new Intent().putExtra("contentType", "record"));
        // The record's snapshot, grey, as the image loader leaves it in the preview.
        Bitmap snapshot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        snapshot.eraseColor(Color.GRAY);
        View preview = (View) ((ContentContainer) editor.findViewById(R.id.video_effect_content_preview)).getEffectPreview();
        ((ImageView) preview.findViewById(R.id.frame_background_photo)).setImageBitmap(snapshot);
        ((GridView) editor.findViewById(R.id.video_effect_grid)).performItemClick(null, 0, 0);
        int pixel = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.frame_overlay)).getDrawable()).getBitmap().getPixel(0, 0);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > Color.green(pixel) && Color.green(pixel) > Color.blue(pixel));
        assertArrayEquals(RecordFixture.VIDEO, EditorFixture.composeAsPremium(editor, "contentDestination"));
    }
}
