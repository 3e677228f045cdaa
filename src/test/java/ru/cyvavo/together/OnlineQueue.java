package ru.cyvavo.together;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.service.TogetherUploadService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Binds the upload service of an app started online (OnlineDeviceApplication) the way Android
 * would: the service is created, gets the start intents the app sent it (network state), and
 * bindService hands out its LocalBinder.
 */
public final class OnlineQueue {

    private OnlineQueue() {
    }

    public static TogetherUploadService bind() throws Exception {
        final TogetherApplication app = StartedApp.await();
        final TogetherUploadService service = Robolectric.buildService(TogetherUploadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TogetherUploadService.class), service.onBind(null));
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(started, 0, 0);
        }
        app.acquireBinding();
        waitFor(() -> app.getBound() && service.getQueue() != null);
        if (Model.getInstance().auth.isEmptyUser()) {
            throw new IllegalStateException("No guest session: is the server stand-in up?");
        }
        return service;
    }

    /** Runs the main looper (and its timers, a second at a time) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
    }
}
