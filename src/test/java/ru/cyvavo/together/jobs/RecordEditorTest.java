/*
 * Edits an imported record through SaveRecordActivity and checks the server copy. The gallery pick
 * is answered with a JPEG the test writes, and the test waits for the local row to get a snapshot
 * URL. It then changes the title and a tag and saves. After the screen finishes, both the local
 * title and the server's record must show the new values.
 */
package ru.cyvavo.together.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.SaveRecordActivity;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.service.TogetherUploadService;
import ru.cyvavo.together.views.contentcontainer.IContentContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 25: the record editor (SaveRecordActivity, localId) takes a snapshot picked in the gallery
 * (svc(1,6), POST records/{id}/snapshot), a new title and tag; sr_menu_save (svc(1,3), PUT
 * records/{id}) puts them on the server and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RecordEditorTest {

    @Test
    public void editsAndSnapshotReachTheServer() throws Exception {
        TogetherUploadService service = RecordFixture.boot();
        TogetherApplication app = TogetherApplication.getInstance();
        int localId = RecordFixture.importRecord(service, "Picnic", false);
        String mongoId = RecordFixture.row(localId).getAsString("mongoID");
        final SaveRecordActivity screen = Robolectric.buildActivity(SaveRecordActivity.class,
                new Intent(app, SaveRecordActivity.class).putExtra("localId", localId)).setup().get();
        Fragment editor = screen.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");

        // Snapshot: context menu "from library", then the gallery answers with a picture.
        editor.onContextItemSelected(new RoboMenuItem(765));
        // The pick request is taken from the activity's queue of starts awaiting a result. The
        // same intent is passed back to receiveResult so the answer matches that request.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        File picture = new File(app.getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 64 by 48 bitmap compressed to JPEG at quality 90 gives the gallery result a real
            // image file that can be decoded.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Waiting for snapshotImageURL lets the snapshot upload finish before the save. That way
        // the server record read at the end can already carry snapshot_url.
        OnlineQueue.waitFor(() -> RecordFixture.row(localId).getAsString("snapshotImageURL") != null);

        ((EditText) screen.findViewById(R.id.rec_name)).setText("Picnic by the lake");
        ((IContentContainer) screen.findViewById(R.id.recording_content_block)).getRecordInfo().addTag("lake");
        shadowOf(screen).clickMenuItem(R.id.sr_menu_save);
        // Saving closes the screen, so isFinishing marks the end of the save.
        OnlineQueue.waitFor(screen::isFinishing);

        assertTrue(screen.isFinishing());
        assertEquals("Picnic by the lake", RecordFixture.row(localId).getAsString("title"));
        // The server record is read back by a GET on records/{mongoId} as the signed-in user,
        // through RecordFixture.server.
        JsonObject record = RecordFixture.server("records/" + mongoId).getAsJsonObject("record");
        assertEquals("Picnic by the lake", record.get("title").getAsString());
        assertEquals("lake", record.getAsJsonArray("tags").get(0).getAsString());
        assertNotNull(record.get("snapshot_url").getAsString());
    }
}
