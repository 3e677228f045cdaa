package ru.cyvavo.together.jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.Map;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.MainListCompatActivity;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.model.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.cyvavo.together.jobs.ServerLog.sent;

/**
 * Jobs 5 and 4: the main list of a newly installed version registers for pushes (GCM id sent as
 * the user's push token) and sends the device statistics; an answer other than 200 is reported
 * to crash-info; the log goes to its file.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DiagnosticsAndPushTest {

    @Test
    public void newVersionRegistersPushAndSendsStatsAndErrorsAreReported() throws Exception {
        AppRunner.boot();
        Model model = Model.getInstance();
        String users = "users/" + model.auth.getUserRemoteId();

        ActivityController<MainListCompatActivity> main = Robolectric.buildActivity(MainListCompatActivity.class).setup();
        OnlineQueue.waitFor(() -> sent("PUT", users + "/push-tokens") != null
                && sent("PUT", users + "/stats-data") != null);
        Map<String, String> push = sent("PUT", users + "/push-tokens");
        assertEquals("gcm", push.get("service"));
        assertEquals(model.config.getRegistrationId(), push.get("token"));
        assertEquals(model.deviceInfo.getAppVersion(), sent("PUT", users + "/stats-data").get("version"));
        assertEquals(model.deviceInfo.getAppVersion(), model.config.getLastAppVersion());

        // The session expired on the server: the main list's user check gets 401, which is reported.
        model.auth.setSessionId("expired-session");
        main.pause().stop().start();
        OnlineQueue.waitFor(() -> sent("POST", "crash-info") != null);
        assertTrue(sent("POST", "crash-info").get("crash").contains("Response code 401"));
        assertTrue(new File(model.config.logFile).length() > 0);
    }
}
