package ru.cyvavo.together.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.PickVideosActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: in PickVideosActivity the user ticks one of the device's videos and presses pv_menu_ready
 * (svc(10,1) manual); only that video becomes a record, on the device and on the server. Opened
 * again for an album (albumId), the already imported video, tapped and then rebound, stays
 * picked and is added to that album (svc(2,15)) on the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ManualImportTest {

    @Test
    public void pickedVideoIsImported() throws Exception {
        TogetherApplication app = AppRunner.boot();
        DeviceMedia.install();
        long now = System.currentTimeMillis();
        File first = DeviceMedia.addVideo("first.mp4", now - 7200000L, 0, 0, "Camera");
        DeviceMedia.addVideo("second.mp4", now - 3600000L, 0, 0, "Camera");

        PickVideosActivity screen = Robolectric.buildActivity(PickVideosActivity.class,
                new Intent(app, PickVideosActivity.class)).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.PhoneImageGrid);
        OnlineQueue.waitFor(() -> grid.getChildCount() == 2);
        grid.getChildAt(1).performClick();   // sorted newest first: the second child is first.mp4
        shadowOf(screen).clickMenuItem(R.id.pv_menu_ready);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        OnlineQueue.waitFor(() -> AutoImportTest.count("mongoID is not null") == 1);
        assertEquals(1, AutoImportTest.count(null));
        String where = "localVideoPath='" + first.getAbsolutePath() + "'";
        String mongoId = RecordFixture.row(where).getAsString("mongoID");
        assertNotNull(RecordFixture.server("records/" + mongoId).getAsJsonObject("record"));

        // Picked again for an album: the imported video shows disabled, a tap selects it and the
        // selection outlives the grid binding its cell again; ready adds it to the album.
        OnlineQueue.waitFor(() -> !Model.getInstance().importRecords.isImportRunning());
        AlbumCard card = AlbumCard.open(OnlineQueue.bind(), "Trip");
        PickVideosActivity forAlbum = Robolectric.buildActivity(PickVideosActivity.class, new Intent(app, PickVideosActivity.class)
                .putExtra("albumId", Integer.parseInt(card.local("albumID")))).setup().get();
        GridView albumGrid = (GridView) forAlbum.findViewById(R.id.PhoneImageGrid);
        OnlineQueue.waitFor(() -> albumGrid.getChildCount() == 2);
        View imported = albumGrid.getChildAt(1);
        imported.performClick();
        albumGrid.getAdapter().getView(1, imported, albumGrid);   // as when scrolled back into view
        shadowOf(forAlbum).clickMenuItem(R.id.pv_menu_ready);
        OnlineQueue.waitFor(() -> card.server().get("items_count").getAsInt() == 1);
        assertEquals(1, card.server().get("items_count").getAsInt());
        assertEquals(1, AutoImportTest.count(null));
    }
}
