package ru.cyvavo.together.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.cyvavo.together.AddVideoEffectActivity;
import ru.cyvavo.together.R;

import static org.junit.Assert.assertArrayEquals;

/**
 * Job 32: AddVideoEffectActivity applies the picked filter (sepia) to the record's video for
 * premium users only; st_menu_save returns the new video (contentDestination).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FiltersTest {

    @Test
    public void filteredVideoIsReturned() throws Exception {
        Activity editor = EditorFixture.open(AddVideoEffectActivity.class, "contentSource", new Intent().putExtra("contentType", "record"));
        ((GridView) editor.findViewById(R.id.video_effect_grid)).performItemClick(null, 0, 0);
        assertArrayEquals(RecordFixture.VIDEO, EditorFixture.composeAsPremium(editor, "contentDestination"));
    }
}
