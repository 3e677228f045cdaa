/*
 * Drives the main list's tab strip under Robolectric. Once start-up has settled, it builds the
 * activity and checks the strip's three tab labels in order. It then taps the middle tab and pumps
 * the main looper and the pager's scroll by hand so the pager lands on page 1. Last, it checks
 * that the adapter's current fragment is the location one, that its view sits where the pager has
 * scrolled, and that it holds the list view.
 */
package ru.cyvavo.together;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ru.cyvavo.together.views.SlidingTabLayout;
import ru.cyvavo.together.views.fragments.main.ByLocationFragment;
import ru.cyvavo.together.views.listview.ObserverableListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main list opens with its three tabs; tapping one shows that tab's list.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListTabsTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Test
    public void tabsSwitchTheShownList() throws InterruptedException {
        StartedApp.await();
        MainListCompatActivity activity = Robolectric.buildActivity(MainListCompatActivity.class).setup().get();
        // Runs the work queued on the main looper during setup before the strip is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The tab views are children of the layout's first child, not of the layout itself; index
        // 0 is the leftmost tab.
        ViewGroup strip = (ViewGroup) ((SlidingTabLayout) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("DATES", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("LOCATIONS", ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals("MOVIES", ((TextView) strip.getChildAt(2)).getText().toString());

        // Index 1 is the LOCATIONS tab checked above, so the pager is expected to end on page 1.
        strip.getChildAt(1).performClick();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_of_content_lists);
        // Selection follows the tap at once, before any scroll has been run.
        assertTrue(strip.getChildAt(1).isSelected());
        assertFalse(strip.getChildAt(2).isSelected());
        // Robolectric draws no frames, so the pager's scroll to the page is run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();

        // The adapter's page index alone does not prove the page is in view; the offset check
        // below does that.
        assertEquals(1, pager.getCurrentItem());
        Fragment shown = ((MainListCompatActivity.TabsAdapter) pager.getAdapter()).getCurrentFragment();
        assertTrue(shown instanceof ByLocationFragment);
        // The fragment's view begins at the pager's scroll offset, so it is the page on screen,
        // not only the adapter's current one.
        assertEquals(pager.getScrollX(), shown.getView().getLeft());
        assertTrue(shown.getView().findViewById(R.id.main_fragment_list) instanceof ObserverableListView);
    }
}
