package ru.cyvavo.together.views.fragments;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.nispok.snackbar.SnackbarManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

import ru.cyvavo.together.R;
import ru.cyvavo.together.StandInServer;
import ru.cyvavo.together.StartedApp;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.VideoGroupActivity;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.service.TogetherUploadService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album card (VideoGroupActivity showing AlbumCardFragment) of an album of three videos a, b,
 * c: a row dragged by its handle takes its new place in the album (ReorderItemsCommand), a swiped
 * row leaves it until the snackbar's undo (TemporaryRemoveItemCommand, UndoRemoveItemCommand), and
 * for good once the snackbar has gone without undo (ConfirmRemoveItemCommand).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h2000dp") // a screen tall enough for the album's header and its three rows
public class AlbumCardDragAndSwipeTest {
    private ContentResolver resolver;
    private RecyclerView list;
    private long album;

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    private long insert(Uri uri, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return ContentUris.parseId(resolver.insert(uri, cv));
    }

    /** The titles of the album's videos in the order the card lists them. */
    private String order() {
        Cursor c = resolver.query(Contract.CONTENT_URI_BY_ALBUM.buildUpon()
                .appendQueryParameter("album_id", String.valueOf(album)).build(), null, null, null, null);
        StringBuilder titles = new StringBuilder();
        while (c.moveToNext()) {
            titles.append(c.getString(c.getColumnIndexOrThrow("title")));
        }
        c.close();
        return titles.toString();
    }

    private int links() {
        Cursor c = resolver.query(Contract.RECORD_ALBUM_CONTENT_URI, null, "albumID=?",
                new String[]{String.valueOf(album)}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** Runs the app (main looper, timers, the upload service's commands) until it shows the value. */
    private void await(Object expected, Callable<Object> actual) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(actual.call()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(expected, actual.call());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void gesture(float x, float y, float dx, float dy) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] share = {0f, 0.5f, 1f, 1f};
        for (int i = 0; i < actions.length; i++) {
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, actions[i], x + dx * share[i], y + dy * share[i], 0);
            list.dispatchTouchEvent(e);
            e.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void swipe(int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        gesture(100, (row.getTop() + row.getBottom()) / 2, 250, 0);
    }

    @Test
    public void dragReordersAndSwipeRemovesWithUndo() throws Exception {
        TogetherApplication app = StartedApp.await();
        resolver = app.getContentResolver();
        int user = Model.getInstance().auth.getUserLocalId();
        album = insert(Contract.ALBUM_CONTENT_URI, "title", "Trip", "userID", user);
        for (int i = 0; i < 3; i++) {
            long video = insert(Contract.RECORD_CONTENT_URI, "title", "abc".substring(i, i + 1), "userID", user);
            insert(Contract.RECORD_ALBUM_CONTENT_URI, "recordID", video, "albumID", album, "order_in_album", i);
        }
        // Android binds the app to its upload service, which runs the card's commands.
        TogetherUploadService service = Robolectric.buildService(TogetherUploadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TogetherUploadService.class), service.onBind(null));

        Intent intent = new Intent(app, VideoGroupActivity.class)
                .putExtra("baseUri", Contract.CONTENT_URI_BY_ALBUM).putExtra("album_id", (int) album);
        VideoGroupActivity activity = Robolectric.buildActivity(VideoGroupActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list = (RecyclerView) activity.findViewById(R.id.album_list);
        Callable<Object> order = this::order;

        // Row 1 (under the album's header) is picked up by its handle and dropped past row 2.
        View handle = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.album_item_reorder_icon);
        Rect bounds = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        list.offsetDescendantRectToMyCoords(handle, bounds);
        gesture(bounds.centerX(), bounds.centerY(), 0, list.findViewHolderForAdapterPosition(1).itemView.getHeight() * 3 / 2);
        await("bac", order);

        // Row 3 swiped away comes back by the snackbar's undo.
        swipe(3);
        await("ba", order);
        SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        await("bac", order);

        // Swiped again and left: once the snackbar has gone, the video leaves the album.
        swipe(3);
        await("ba", order);
        await(2, this::links);
    }
}
