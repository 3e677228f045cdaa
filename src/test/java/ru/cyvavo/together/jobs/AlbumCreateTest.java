/*
 * Test that the MOVIES tab's floating button creates an album and opens its card. It clicks each
 * FloatingActionButton among the content view's children, polls the main activity for a started
 * VideoGroupActivity intent, then checks the album's local row against the server.
 */
package ru.cyvavo.together.jobs;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.MainListCompatActivity;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.VideoGroupActivity;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.views.floatingbutton.FloatingActionButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13: the MOVIES tab's button creates an album under the first free "new movie" title
 * (svc(2,1), POST albums); on CreateAlbumEvent the album card opens on it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AlbumCreateTest {

    @Test
    public void createdAlbumOpensItsCard() throws Exception {
        AppRunner.boot();
        MainListCompatActivity main = MainListJobs.openOnTab(2);
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        // Only direct children of the content view are scanned, so a button nested deeper in the
        // layout is never clicked.
        for (int i = 0; i < content.getChildCount(); i++) {   // the floating button; Settings has a btn_import too
            if (content.getChildAt(i) instanceof FloatingActionButton) content.getChildAt(i).performClick();
        }

        // A one-element array lets the lambda keep the intent it last polled.
        Intent[] card = new Intent[1];
        // Each poll consumes one started intent, so intents for other screens are dropped until
        // the card's appears; the && stops getComponent from being called on null.
        OnlineQueue.waitFor(() -> (card[0] = shadowOf(main).getNextStartedActivity()) != null
                && VideoGroupActivity.class.getName().equals(card[0].getComponent().getClassName()));
        assertEquals(VideoGroupActivity.class.getName(), card[0].getComponent().getClassName());
        int albumId = card[0].getIntExtra("album_id", -1);
        // The row is fetched by appending album_id to the album URI; albumID is aliased as _id.
        Cursor c = main.getContentResolver().query(ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, albumId),
                new String[]{"albumID as _id", "title", "mongoId"}, null, null, null);
        assertTrue(c.moveToFirst());
        String title = c.getString(1), mongoId = c.getString(2);
        c.close();
        assertNotNull(mongoId);
        // The title the app chose locally must equal the title the server stored.
        assertEquals(title, RecordFixture.server("albums/" + mongoId).getAsJsonObject("album").get("title").getAsString());
    }
}
