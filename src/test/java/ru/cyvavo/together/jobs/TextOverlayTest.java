package ru.cyvavo.together.jobs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TextOverlayActivity;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.database.Contract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 30: TextOverlayActivity composes its text onto the record's video for premium users only;
 * st_menu_save returns the new video (contentDestination) and stores the overlay (svc(17,1)). The
 * new video is written in its source's folder, also one named like the extension (DCIM/mp4).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TextOverlayTest {

    @Test
    public void composedTextIsReturnedAndStored() throws Exception {
        Activity editor = EditorFixture.open(TextOverlayActivity.class, "contentSource", new Intent().putExtra("contentType", "record"));
        assertArrayEquals(RecordFixture.VIDEO, EditorFixture.composeAsPremium(editor, "contentDestination"));
        Cursor stored = TogetherApplication.getInstance().getContentResolver().query(Contract.TEXT_CONTENT_URI,
                null, "refId=?", new String[]{String.valueOf(EditorFixture.localId)}, null);
        assertEquals(1, stored.getCount());
        stored.moveToFirst();
        assertArrayEquals(new int[]{16, Typeface.NORMAL}, new int[]{stored.getInt(stored.getColumnIndex("textSize")),
                stored.getInt(stored.getColumnIndex("fontStyle"))});
        stored.close();

        // A second record, a camera video kept in a folder named like its extension: the composed
        // video is written beside it.
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/mp4/clip.mp4");
        clip.getParentFile().mkdirs();
        int clipId = RecordFixture.importRecord(EditorFixture.service, "Camera clip", clip, false);
        Activity again = Robolectric.buildActivity(TextOverlayActivity.class, new Intent(editor, TextOverlayActivity.class)
                .putExtra("contentType", "record").putExtra("localId", clipId)
                .putExtra("contentSource", clip.getAbsolutePath()).putExtra("contentDuration", 2000000)).setup().get();
        shadowOf(again).clickMenuItem(R.id.st_menu_compose);   // premium by now
        Fragment screen = ((FragmentActivity) again).getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        OnlineQueue.waitFor(() -> ReflectionHelpers.<Boolean>getField(screen, "canPlay"));
        shadowOf(again).clickMenuItem(R.id.st_menu_save);
        assertArrayEquals(RecordFixture.VIDEO, EditorFixture.result(again, "contentDestination"));
        assertEquals(clip.getParentFile(), new File(shadowOf(again).getResultIntent().getStringExtra("contentDestination")).getParentFile());
    }
}
