package ru.cyvavo.together;

import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.service.TogetherUploadService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Binds the upload service of an app started online the way Android would (AppRunner's part):
 * an app that AppRunner.boot() started has it bound at its start-up; for one that Robolectric
 * created (OnlineDeviceApplication) the service is created and served here.
 */
public final class OnlineQueue {

    private OnlineQueue() {
    }

    public static TogetherUploadService bind() throws Exception {
        final TogetherApplication app = StartedApp.await();
        final TogetherUploadService service = app.getBound() ? AppRunner.uploadService
                : AppRunner.serveUploadService(Robolectric.buildService(TogetherUploadService.class).create().get());
        AppRunner.startServices();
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
