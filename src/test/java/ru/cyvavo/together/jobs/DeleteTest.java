/*
 * Test that deleting a record from its editor and an album from its card removes each locally and
 * on the server. Each delete is a menu click followed by confirm(), which presses the latest
 * dialog's positive button; the test then polls until the local row is gone and checks the server
 * path with assertGone. The card's header cursor is read by reflection to check it gets closed.
 */
package ru.cyvavo.together.jobs;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.SaveRecordActivity;
import ru.cyvavo.together.ShadowAndroidContentResolver;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.service.TogetherUploadService;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16: sr_menu_delete on the record editor and vg_menu_delete on the album card, each confirmed
 * in its dialog, remove the record (svc(1,4), DELETE records/{id}) and the album (svc(2,3),
 * DELETE albums/{id}) from the device and from the server; the card then finishes without an
 * exception while its loaders reload and close the cursors it shows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowAndroidContentResolver.class)
public class DeleteTest {

    @Test
    public void recordAndAlbumAreDeletedEverywhere() throws Exception {
        TogetherApplication app = AppRunner.boot();
        TogetherUploadService service = OnlineQueue.bind();
        int recordId = RecordFixture.importRecord(service, "Blurred", false);
        // The server id is read before the delete, since the row that holds it is removed.
        String recordMongoId = RecordFixture.row(recordId).getAsString("mongoID");
        // The editor is opened on the record's local id under "localId".
        SaveRecordActivity editor = Robolectric.buildActivity(SaveRecordActivity.class,
                new Intent(app, SaveRecordActivity.class).putExtra("localId", recordId)).setup().get();
        shadowOf(editor).clickMenuItem(R.id.sr_menu_delete);
        confirm();
        // The local row disappearing marks the delete as processed on the device.
        OnlineQueue.waitFor(() -> RecordFixture.row(recordId) == null);
        assertNull(RecordFixture.row(recordId));
        assertGone("records/" + recordMongoId);

        // A separate album, created after the record is gone, so the two deletes are checked
        // independently.
        AlbumCard album = AlbumCard.open(service, "Spare");
        shadowOf(album.activity).clickMenuItem(R.id.vg_menu_delete);
        confirm();
        OnlineQueue.waitFor(() -> album.local("albumID") == null);
        assertNull(album.local("albumID"));
        assertTrue(album.activity.isFinishing());
        // The album's change reaches the header's loader (album/{id}), which closes its cursor.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) album.activity.findViewById(R.id.album_list)).getAdapter();
        // mHeaderCursor is the adapter's private field, read by reflection; the wait ends once the
        // cursor the header showed is closed.
        OnlineQueue.waitFor(() -> ReflectionHelpers.<Cursor>getField(adapter, "mHeaderCursor").isClosed());
        assertTrue(ReflectionHelpers.<Cursor>getField(adapter, "mHeaderCursor").isClosed());
        // AlbumCard keeps the mongoId in a field, so the server check still works after the local
        // row is gone.
        assertGone("albums/" + album.mongoId);
    }

    private static void confirm() {
        // Idling shows the dialog the menu click posted before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Passes only when RecordFixture.server throws FileNotFoundException; a successful read fails
     * the test, and any other exception propagates.
     */
    private static void assertGone(String path) throws Exception {
        try {
            RecordFixture.server(path);
            fail(path + " is still on the server");
        } catch (FileNotFoundException expected) {
            // 404
        }
    }
}
