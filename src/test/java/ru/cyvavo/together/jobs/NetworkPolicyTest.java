/*
 * Checks how the app handles sign-in and the upload queue as the network type changes. The app
 * starts with no connection and keeps the empty user; Wi-Fi coming up signs in a guest. With only
 * mobile data, an album created through the upload service stays queued with no server id. Ticking
 * the cellular switch on the main list and restarting the services lets the queue send it, after
 * which the album has a server id. Each change is followed by a poll and then an assertion.
 */
package ru.cyvavo.together.jobs;

import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.cyvavo.together.MainListCompatActivity;
import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.StandInServer;
import ru.cyvavo.together.StartedApp;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.service.TogetherUploadService;
import ru.cyvavo.together.views.controls.UseCellularSwitchButton;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.cyvavo.together.jobs.Connectivity.albumMongoId;
import static ru.cyvavo.together.jobs.Connectivity.network;

/**
 * Job 2: started offline the app has the empty user; Wi-Fi coming up signs a guest in. On cellular
 * only, the queue is offline and an album waits locally, until the Settings switch allows cellular:
 * then the queue goes online and the album reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkPolicyTest {

    @Test
    public void wifiSignsInAGuestAndCellularWaitsForTheSwitch() throws Exception {
        StandInServer.start();
        // Gives the device a fixed ANDROID_ID before the app starts.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "robolectric-device");
        // The network is down before the application exists, so startup sees no connection.
        network(NetworkInfo.State.DISCONNECTED, TYPE_WIFI);
        // With lazy application loading, the application is created here, after the network state
        // is set.
        TogetherApplication app = (TogetherApplication) RuntimeEnvironment.getApplication();
        StartedApp.await();
        Model model = Model.getInstance();
        assertTrue(model.auth.isEmptyUser());

        network(NetworkInfo.State.CONNECTED, TYPE_WIFI);
        // Polls until the sign-in that follows the Wi-Fi change has finished.
        OnlineQueue.waitFor(() -> model.auth.isGuestUser());
        assertTrue(model.auth.isGuestUser());
        TogetherUploadService service = OnlineQueue.bind();

        network(NetworkInfo.State.CONNECTED, TYPE_MOBILE);
        // Services are started again so the app checks the network anew, now on mobile data only.
        AppRunner.startServices();
        assertFalse(app.isNetworkSuiable());
        service.uploadData(2, 1, new AlbumData("Trip"));
        // Waiting for a queued command with priority 3 shows the album is held in the queue before
        // its missing server id is checked.
        OnlineQueue.waitFor(() -> service.getQueue().getCommands().stream().anyMatch(c -> c.priority == 3));
        assertNull(albumMongoId("Trip"));

        MainListCompatActivity main = Robolectric.buildActivity(MainListCompatActivity.class).setup().get();
        UseCellularSwitchButton cellular = (UseCellularSwitchButton) main.findViewById(R.id.btn_use_cellular);
        ((CheckBox) cellular.getChildAt(cellular.getChildCount() - 1)).performClick();
        // Restarting the services makes the queue check the network again with the new setting.
        AppRunner.startServices();
        // The album gets a server id only once the queue has sent it.
        OnlineQueue.waitFor(() -> albumMongoId("Trip") != null);
        assertTrue(model.config.isUseCellular());
        assertNotNull(albumMongoId("Trip"));
    }
}
