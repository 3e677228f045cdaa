package ru.cyvavo.together.jobs;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.GroupListActivity;
import ru.cyvavo.together.MainListCompatActivity;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.ShadowAndroidContentResolver;
import ru.cyvavo.together.model.database.Contract;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: the LOCATIONS tab lists the places of the user's records (group(1) by location, GET
 * localities); tapping a place opens its group list (type BYLOCATION, key = the locality). The list
 * reloads on the record writes' notification of .../record, delivered to .../record/bygeo as Android does.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowAndroidContentResolver.class)
public class LocationsTest {

    @Test
    public void placeGroupOpensItsList() throws Exception {
        AppRunner.boot();
        ServerSide.record("Bay", 1718452800L, "Vladivostok");

        MainListCompatActivity main = MainListJobs.openOnTab(1);
        Fragment tab = ((MainListCompatActivity.TabsAdapter) ((android.support.v4.view.ViewPager)
                main.findViewById(R.id.pager_of_content_lists)).getAdapter()).getCurrentFragment();
        ListView places = (ListView) tab.getView().findViewById(R.id.main_fragment_list);
        int row = places.getHeaderViewsCount();   // the first place, below the list's headers
        OnlineQueue.waitFor(() -> places.getChildCount() > row);
        places.performItemClick(places.getChildAt(row), row, places.getItemIdAtPosition(row));

        Intent group = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupListActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("BYLOCATION", group.getStringExtra("type"));
        assertEquals("Vladivostok", group.getStringExtra("key"));
        assertEquals(Contract.CONTENT_URI_BY_GEO, group.getParcelableExtra("baseUri"));
    }
}
