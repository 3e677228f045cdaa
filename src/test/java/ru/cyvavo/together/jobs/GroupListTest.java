/*
 * Checks that opening a date group runs a server fetch for that day and shows what comes back. The
 * test puts one record on the server, opens GroupListActivity on the day of that record's
 * timestamp, then waits for the list to show exactly that one record. It then reads the record
 * back from the local table by its server id.
 */
package ru.cyvavo.together.jobs;

import android.content.Intent;
import android.support.v4.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.GroupListActivity;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.ShadowAndroidContentResolver;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.database.Contract;

import static org.junit.Assert.assertEquals;

/**
 * Job 14: a date group opened from the DATES tab (GroupListActivity type/key/baseUri) fetches the
 * day's records from the server (group(2) GetForDate) and lists them.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowAndroidContentResolver.class)
public class GroupListTest {

    @Test
    public void dayGroupListsTheServersRecords() throws Exception {
        TogetherApplication app = AppRunner.boot();
        // A null place here gives the record no locality.
        String mongoId = ServerSide.record("Harbour", 1718452800L, null);   // 2024-06-15 12:00 UTC

        // The key is the record's day written as yyyyMMdd.
        GroupListActivity screen = Robolectric.buildActivity(GroupListActivity.class, new Intent(app, GroupListActivity.class)
                .putExtra("type", "BYDATES").putExtra("key", "20240615")
                .putExtra("baseUri", Contract.CONTENT_URI_BY_DATE)).setup().get();
        ListFragment list = (ListFragment) screen.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        // Polls instead of asserting at once, because the server fetch finishes after setup.
        OnlineQueue.waitFor(() -> list.getListAdapter().getCount() == 1);

        assertEquals(1, list.getListAdapter().getCount());
        // Finding the title locally by mongoID shows that the fetch also stored the record on the
        // device.
        assertEquals("Harbour", RecordFixture.row("mongoID='" + mongoId + "'").getAsString("title"));
    }
}
