package ru.cyvavo.together.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.StickersActivity;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.views.contentcontainer.ContentContainer;
import ru.cyvavo.together.views.contentcontainer.PhotoWithImageOverlayPreviewElement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Job 31: the sticker catalog (GET stickers, fetched as the record editor does before opening
 * StickersActivity) fills the grid with the stickers of the screen's size; a picked sticker shows
 * on the preview, is composed for premium users only and st_menu_save returns the new video
 * (contentDest).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StickersTest {

    @Test
    public void stickerFromTheCatalogIsComposed() throws Exception {
        Activity editor = EditorFixture.open(StickersActivity.class, "contentSource", new Intent());
        TogetherApplication.getInstance().downloadManager.checkoutStickers();
        final GridView grid = (GridView) editor.findViewById(R.id.sticker_grid);
        OnlineQueue.waitFor(() -> grid.getAdapter().getCount() == 2);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.pick_border_image).performClick();
        ImageView overlay = ((PhotoWithImageOverlayPreviewElement) ((ContentContainer) editor
                .findViewById(R.id.sticker_content_preview)).getImageOverlayPreview()).getOverlayView();
        OnlineQueue.waitFor(() -> overlay.getDrawable() != null);
        assertNotNull(overlay.getDrawable());
        assertArrayEquals(RecordFixture.VIDEO, EditorFixture.composeAsPremium(editor, "contentDest"));
    }
}
