package ru.cyvavo.together.jobs;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.robolectric.Robolectric;

import java.time.Duration;

import ru.cyvavo.together.MainListCompatActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.views.SlidingTabLayout;

import static org.robolectric.Shadows.shadowOf;

/** MainList opened on one of its tabs (0 DATES, 1 LOCATIONS, 2 MOVIES), as the user taps it. */
final class MainListJobs {
    private MainListJobs() {
    }

    static MainListCompatActivity openOnTab(int tab) {
        MainListCompatActivity main = Robolectric.buildActivity(MainListCompatActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) ((SlidingTabLayout) main.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(tab).performClick();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager_of_content_lists);
        // Robolectric draws no frames, so the pager's scroll to the page is run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
