/*
 * Checks TimeUtil's conversions between progress percent, position and time labels, DateTimeUtil's
 * offset of the default zone and Utils.applyLollipopRipple keeping a view's background. The zone
 * test changes the JVM's default time zone, so tearDown restores the one saved when the test
 * instance was created.
 */
package ru.cyvavo.together.utils;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Rules of TimeUtil, DateTimeUtil and Utils that the player, import and views rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeAndRippleUtilsTest {
    /**
     * Captured per test instance at construction, before any test changes the default.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void percentAndPositionConvertBothWays() {
        // 50 percent of 8000 is 4000; the other way, 2000 of 8000 is 25 percent.
        assertEquals(4000, TimeUtil.progressToTimer(50, 8000));
        assertEquals(25f, TimeUtil.getProgressPercentage(2000L, 8000L), 0.001f);
        // A player with no duration yet reports no progress instead of NaN or infinity.
        assertEquals(0f, TimeUtil.getProgressPercentage(500L, 0L), 0f);
    }

    @Test
    public void timeLabels() {
        // A negative time shows as 00:00.
        assertEquals("00:00", TimeUtil.milliSecondsToTimer(-300));
        // 65999 ms is cut to 65 whole seconds: one minute and five seconds.
        assertEquals("01:05", TimeUtil.milliSecondsToTimer(65999));
        // 3725000 ms is 1 h 2 min 5 s; with hours present they lead without padding.
        assertEquals("1:02:05", TimeUtil.milliSecondsToTimer(3725000));
        // Minutes are not padded here: 2 s reads 0:02 and 3600 s reads 1:00:00.
        assertEquals("0:02", TimeUtil.secondsToDuration(2));
        assertEquals("1:00:00", TimeUtil.secondsToDuration(3600));
    }

    @Test
    public void utcOffsetOfTheDeviceZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        // The offset carries its sign and two-digit hours and minutes for both directions.
        assertEquals("+05:30", DateTimeUtil.getTimeZone());
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        assertEquals("-03:00", DateTimeUtil.getTimeZone());
    }

    @Test
    public void rippleKeepsTheViewBackground() {
        View view = new View(RuntimeEnvironment.getApplication());
        ColorDrawable background = new ColorDrawable(0xff112233);
        view.setBackground(background);
        Utils.applyLollipopRipple(view);
        assertTrue(view.getBackground() instanceof RippleDrawable);
        // The original drawable, the same instance, becomes the ripple's first layer.
        assertSame(background, ((RippleDrawable) view.getBackground()).getDrawable(0));
    }
}
