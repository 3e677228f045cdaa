/*
 * Drives the record picker end to end. A record is created on the server first, and the picker
 * opens in date mode with an album excluded. Once its list shows that record, a tap and the ready
 * action must return the record's local id. That id exists only after the app has stored the
 * fetched record, so it is looked up afterwards by the server id.
 */
package ru.cyvavo.together.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Collections;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.PickRecordsActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: the album card's "add by date" opens PickRecordsActivity (type=date), which pages the
 * user's records from the server (group(3) SortBy, GET records?sort_by=created); the tapped
 * record's local id comes back in selectedItems on pr_menu_ready.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PickRecordsTest {

    @Test
    public void tappedRecordIsReturned() throws Exception {
        TogetherApplication app = AppRunner.boot();
        String mongoId = ServerSide.record("Lighthouse", 1718452800L, null);

        PickRecordsActivity screen = Robolectric.buildActivity(PickRecordsActivity.class, new Intent(app, PickRecordsActivity.class)
                .putExtra("type", "date").putExtra("excludeAlbum", "Trip")).setup().get();
        ListView list = ((ListFragment) screen.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG")).getListView();
        OnlineQueue.waitFor(() -> list.getChildCount() > 1);   // the record and the footer
        // Position 0 is the record itself, because exactly one record was created on the server
        // before the screen opened.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(screen).clickMenuItem(R.id.pr_menu_ready);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The row is found by mongoID, the server id that ServerSide.record returned, because the
        // local recordID is assigned on the device and is not known in advance.
        int localId = RecordFixture.row("mongoID='" + mongoId + "'").getAsInteger("recordID");
        assertEquals(Collections.singletonList(localId), shadowOf(screen).getResultIntent().getIntegerArrayListExtra("selectedItems"));
    }
}
