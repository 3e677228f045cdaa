package ru.cyvavo.together;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.OutputStream;

import ru.cyvavo.together.service.TogetherUploadService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host here, Robolectric: the server stand-in is started on loopback at
 * the server_url setting's port, the device gets its id and Wi-Fi, Robolectric creates
 * TogetherApplication from the manifest, and the launcher is started with its MAIN/LAUNCHER intent, or the activity named by -Dactivity with
 * -Dextras=key=value,... The main looper runs for -Dseconds (5), each activity the shown one
 * starts is started in turn, then the shown screen's visible text is printed and a PNG of it is
 * written to -Dscreen (target/screen.png). As Android does, the app's binding of
 * TogetherUploadService gets the one service's binder, each service the app starts gets its start
 * intents, and a content change reaches the observers of the URIs below it.
 * Run: mvn -B test -Dtest=AppRunner [-Dactivity=MainListCompatActivity] [-Dextras=album_id=1]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowAndroidContentResolver.class)
public class AppRunner {
    static TogetherUploadService uploadService;

    @Test
    public void run() throws Exception {
        boot();
        Activity shown = launch(startIntent(), Long.getLong("seconds", 5) * 1000);
        System.out.println("Shown: " + shown.getClass().getSimpleName());
        StringBuilder text = new StringBuilder();
        visibleText(shown.getWindow().getDecorView(), text);
        System.out.print(text);
        View root = shown.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        String path = System.getProperty("screen", "target/screen.png");
        try (OutputStream out = new FileOutputStream(path)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + path);
    }

    private static Intent startIntent() {
        String name = System.getProperty("activity");
        if (name == null || name.isEmpty()) {
            return RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                name.contains(".") ? name : "ru.cyvavo.together." + name);
        for (String pair : System.getProperty("extras", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                if (kv[1].matches("-?\\d+")) {
                    intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                } else {
                    intent.putExtra(kv[0], kv[1]);
                }
            }
        }
        return intent;
    }

    /**
     * The host's part before Android creates the app (the caller runs with a lazy application):
     * the server stand-in on loopback, a prepared device and the upload service that the app's
     * start-up binds. Then Robolectric creates TogetherApplication from the manifest, and its
     * start-up runs.
     */
    public static TogetherApplication boot() throws Exception {
        StandInServer.start();
        prepareDevice();
        TogetherUploadService service = serveUploadService(new TogetherUploadService());
        RuntimeEnvironment.getApplication();
        ServiceController.of(service, null).create();
        TogetherApplication app = StartedApp.await();
        startServices();
        return app;
    }

    /** Android's part for bindService: binding TogetherUploadService hands out this service's LocalBinder. */
    public static TogetherUploadService serveUploadService(TogetherUploadService service) {
        uploadService = service;
        new ShadowApplication().setComponentNameAndServiceForBindService(
                new ComponentName("ru.cyvavo.together", TogetherUploadService.class.getName()), service.onBind(null));
        return service;
    }

    /**
     * Android's part for startService: each start intent the app sent reaches its service's
     * onStartCommand, the upload service's that the app binds, or a service created for it.
     */
    public static void startServices() throws ClassNotFoundException {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (name.equals(TogetherUploadService.class.getName())) {
                uploadService.onStartCommand(started, 0, 0);
            } else {
                Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().startCommand(0, 0);
            }
        }
    }

    /**
     * A device as a phone gives it to a newly started app: an ANDROID_ID (Robolectric's has
     * none), a Wi-Fi network (Robolectric's is mobile data), and no database helper left in
     * ORMLite's static from an earlier test's app.
     */
    public static void prepareDevice() {
        OpenHelperManager.setHelper(null);
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "robolectric-device");
        new ShadowConnectivityManager().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Starts the intent's activity and runs the main looper for the given time, starting each
     * activity and service the shown one starts, as Android would. Returns the activity shown at the end.
     */
    public static Activity launch(Intent intent, long millis) throws Exception {
        Activity shown = start(intent);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            startServices();
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(shown.getPackageName())) {
                shown = start(next);
            }
            Thread.sleep(50);
        }
        return shown;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void visibleText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
