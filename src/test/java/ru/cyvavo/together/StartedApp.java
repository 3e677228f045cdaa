package ru.cyvavo.together;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;

import ru.cyvavo.together.commands.CommandRunner;

/**
 * Waits until the application's start-up (opening the database, signing in the offline user on
 * the background executors) has finished, so a test's own changes are not overwritten by it.
 */
public class StartedApp {

    public static TogetherApplication await() throws InterruptedException {
        TogetherApplication app = TogetherApplication.getInstance();
        ThreadPoolExecutor other = (ThreadPoolExecutor) CommandRunner.getInstance().getOtherPurposesExecutor();
        ThreadPoolExecutor download = (ThreadPoolExecutor) CommandRunner.getInstance().getDownloadPurposesExecutor();
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 3; i++) {
            ShadowLooper.idleMainLooper();
            boolean idle = app.getIsInited() && other.getActiveCount() == 0 && other.getQueue().isEmpty()
                    && download.getActiveCount() == 0 && download.getQueue().isEmpty();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(50);
        }
        return app;
    }
}
