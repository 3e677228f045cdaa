package ru.cyvavo.together.jobs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.cyvavo.together.TextOverlayActivity;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.database.Contract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Job 30: TextOverlayActivity composes its text onto the record's video for premium users only;
 * st_menu_save returns the new video (contentDestination) and stores the overlay (svc(17,1)).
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
    }
}
