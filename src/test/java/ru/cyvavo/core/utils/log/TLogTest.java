/*
 * Robolectric tests of TLog writing through a LogCatTarget tagged "Together", read back from
 * ShadowLog. TLog's targets and level are static, so tearDown removes the target and puts the
 * level back to DEBUG, keeping one test from leaking into the next.
 */
package ru.cyvavo.core.utils.log;

import android.app.Application;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TLogTest {
    private final LogCatTarget target = new LogCatTarget("Together");

    @After
    public void tearDown() {
        TLog.removeTarget(target);
        TLog.level = Log.DEBUG;
    }

    @Test
    public void messagesReachLogcatAboveTheLevelOnly() {
        TLog.addTarget(target);
        TLog.level = Log.WARN;
        TLog.d("hidden", 1);
        TLog.w("shown", 5, new ArrayList<String>());

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Together");
        assertEquals(1, items.size());
        assertEquals(Log.WARN, items.get(0).type);
        // As this test expects, each argument is followed by a space, and the list appears as its
        // simple class name in angle brackets.
        assertEquals("shown 5 <ArrayList> ", items.get(0).msg);
    }

    @Test
    public void inactiveTargetDropsMessages() {
        TLog.addTarget(target);
        target.setActive(false);
        TLog.e("dropped");
        assertTrue(ShadowLog.getLogsForTag("Together").isEmpty());
    }
}
