package ru.cyvavo.together.commands.album;

import android.database.Cursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.cyvavo.together.OnlineDeviceApplication;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.StandInServer;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.service.TogetherUploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * An album made in the app (svc(2,1)) gets its server id; renaming it on the album card
 * (svc(2,14)) renames it locally and on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OnlineDeviceApplication.class)
public class AlbumTitleChangeTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Test
    public void renamedAlbumIsRenamedOnTheServer() throws Exception {
        // bind throws when no guest session exists, so the uploads below run with a server
        // session.
        TogetherUploadService service = OnlineQueue.bind();
        service.uploadData(2, 1, new AlbumData("Trip"));
        // waitFor returns without failing after its 600 rounds, so the assertNotNull below is what
        // reports an album that never got a server id.
        OnlineQueue.waitFor(() -> albumColumn("Trip", "mongoId") != null);
        String mongoId = albumColumn("Trip", "mongoId");
        assertNotNull(mongoId);

        // The rename is addressed by the local albumID column, read as text and parsed to an int,
        // and carries the new title with it.
        service.uploadData(2, 14, new AlbumData(Integer.parseInt(albumColumn("Trip", "albumID")), "Trip to the sea"));
        OnlineQueue.waitFor(() -> "Trip to the sea".equals(serverTitle(mongoId)));

        // Finding the same server id under the new title shows the existing row was renamed rather
        // than a second row made.
        assertEquals(mongoId, albumColumn("Trip to the sea", "mongoId"));
        assertEquals("Trip to the sea", serverTitle(mongoId));
    }

    /**
     * Returns the named column of the first album row with that title, or null when no row matches
     * or the query gives no cursor; the cursor is closed in either case.
     */
    private static String albumColumn(String title, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Contract.ALBUM_CONTENT_URI,
                new String[]{column}, "title=?", new String[]{title}, null);
        String value = null;
        if (c != null) {
            if (c.moveToFirst()) value = c.getString(0);
            c.close();
        }
        return value;
    }

    /** The album's title as the server has it (GET albums/{id} with the app's session). */
    private static String serverTitle(String mongoId) throws Exception {
        // A reply status of 400 or above makes getInputStream throw, which ends waitFor and the
        // test with that exception rather than a false.
        HttpURLConnection conn = (HttpURLConnection) new URL(Model.getInstance().config.serverURL + "albums/" + mongoId).openConnection();
        conn.setRequestProperty("Authorization", Model.getInstance().auth.getSessionId());
        try (InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8")) {
            JsonObject album = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("album");
            return album.get("title").getAsString();
        }
    }
}
