/*
 * Test helper that sets the shadowed active network, broadcasting the change when the app is
 * running, and reads an album's mongoId by title.
 */
package ru.cyvavo.together.jobs;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.database.Contract;

/** The device's network changing as Android reports it. */
final class Connectivity {
    private Connectivity() {
    }

    /** The active network becomes the given one; with a running app, the change is broadcast. */
    static void network(NetworkInfo.State state, int type) {
        // The detailed state is looked up by the State's name, so only states whose name also
        // exists in DetailedState, such as CONNECTED, can be passed; the subtype is 0 and the
        // network is marked available.
        new ShadowConnectivityManager().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state));
        // Before the app is booted only the shadow changes; nothing is broadcast.
        if (TogetherApplication.getInstance() != null) {
            TogetherApplication.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling lets the app's connectivity receivers run before the helper returns.
            ShadowLooper.idleMainLooper();
        }
    }

    static String albumMongoId(String title) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Contract.ALBUM_CONTENT_URI,
                new String[]{"mongoId"}, "title=?", new String[]{title}, null);
        // First matching row, or null when no album has the title.
        String id = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return id;
    }
}
