package ru.cyvavo.together.jobs;

import android.database.Cursor;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.VideoGroupActivity;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.service.TogetherUploadService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 23: a record added to an album on its card (by date, 188) takes the album's next order
 * (from 0) and has the album's movie composed on the device. Job 28: once the album's videos are
 * uploaded, its card's export button downloads the album's movie from the server to the device.
 * A compose queued for an album that is deleted before it runs does not hold up the next album's.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AlbumComposeExportTest {

    @Test
    public void addedRecordIsComposedAndTheMovieExported() throws Exception {
        AppRunner.boot();
        TogetherUploadService service = OnlineQueue.bind();
        File video = AlbumCard.uploadedRecord(service, "Beach");
        AlbumCard.uploadedRecord(service, "Sea");
        AlbumCard card = AlbumCard.open(service, "Trip");

        card.addByDate("Beach");

        // Job 23: composed locally into the album's MP4.
        OnlineQueue.waitFor(() -> "2".equals(card.local("statusLocal")));
        assertEquals("2", card.local("statusLocal"));
        File movie = new File(card.local("locallyTranscodedVideoUrl"));
        assertTrue(movie.getName().endsWith(".mp4"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(movie.toPath()));

        // Job 28: with both videos uploaded the server has the album's movie; the card, opened
        // again, offers its export, which downloads the movie to the device.
        card.addByDate("Sea");
        OnlineQueue.waitFor(() -> card.server().get("items_count").getAsInt() == 2);
        // The album's records are placed from order 0, in the order they were added.
        Cursor orders = card.activity.getContentResolver().query(Contract.RECORD_ALBUM_CONTENT_URI,
                new String[]{"order_in_album"}, "albumID=?", new String[]{card.local("albumID")}, "_id");
        assertEquals(2, orders.getCount());
        for (int i = 0; orders.moveToNext(); i++) assertEquals(i, orders.getInt(0));
        orders.close();
        assertEquals(2, card.server().get("status").getAsInt());
        VideoGroupActivity again = Robolectric.buildActivity(VideoGroupActivity.class, card.activity.getIntent()).setup().get();
        View buttons = again.findViewById(R.id.album_card_container_btns);
        OnlineQueue.waitFor(() -> buttons.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        again.findViewById(R.id.album_card_btn_export).performClick();
        OnlineQueue.waitFor(() -> card.local("videoUrl") != null && !card.local("videoUrl").isEmpty()
                && ShadowToast.getLatestToast() != null);
        File exported = new File(card.local("videoUrl"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(exported.toPath()));
        assertEquals(card.activity.getString(R.string.message_album_downloaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void composeOfADeletedAlbumHoldsUpNoOtherAlbum() throws Exception {
        AppRunner.boot();
        TogetherUploadService service = OnlineQueue.bind();
        AlbumCard.uploadedRecord(service, "Beach");
        AlbumCard spare = AlbumCard.open(service, "Spare");
        AlbumCard card = AlbumCard.open(service, "Trip");
        int beachId = RecordFixture.row("title='Beach'").getAsInteger("recordID");
        int spareId = Integer.parseInt(spare.local("albumID"));
        service.uploadData(2, 15, new AlbumData(spareId, new ArrayList<>(Collections.singletonList(beachId))));
        OnlineQueue.waitFor(() -> spare.server().get("items_count").getAsInt() == 1);

        // On Spare the record's own sound is turned on and right after the album is deleted: the
        // compose that the sound change queues comes after the delete.
        AlbumData sound = new AlbumData(spareId, beachId, true);
        sound.setNeedRetranscode(true);
        service.uploadData(2, 16, sound);
        Thread.sleep(5);   // a later tap: the queue tells commands apart by their creation millisecond
        service.uploadData(2, 3, new AlbumData(spareId, spare.mongoId, false));
        OnlineQueue.waitFor(() -> spare.local("albumID") == null);

        // Trip's movie is still composed.
        card.addByDate("Beach");
        OnlineQueue.waitFor(() -> "2".equals(card.local("statusLocal")));
        assertEquals("2", card.local("statusLocal"));
    }
}
