/*
 * Test helper that drives an album's card through the upload service and Robolectric. open queues
 * the album, waits until its local row has a mongoId, then builds VideoGroupActivity on that row's
 * albumID. uploadedRecord writes a video file, gives the shadow metadata retriever its metadata,
 * queues the record and waits on the row's uploadState. Card actions go through the activity's
 * shadow: started() idles the main looper and takes the next intent started for a result, and
 * result() hands a result back for that intent. local() reads the album's row from the content
 * provider and server() reads the album over HTTP; every row lookup goes through column().
 */
package ru.cyvavo.together.jobs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.VideoGroupActivity;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.record.ExtendedRecordGson;
import ru.cyvavo.together.presenters.AlbumCardPresenter;
import ru.cyvavo.together.service.TogetherUploadService;

import static org.robolectric.Shadows.shadowOf;

/**
 * An album made in the app (svc(2,1)) with its card (VideoGroupActivity) open as the album list
 * opens it; its local row and its state on the server stand-in.
 */
final class AlbumCard {
    /**
     * Server id copied from the local row when the card opens; server() builds its URL from it,
     * and it stays readable after the local row is deleted.
     */
    final String mongoId;
    final VideoGroupActivity activity;
    /**
     * The row's albumID as text; every local() lookup is keyed on it, so once the row is deleted
     * local() returns null for any column.
     */
    private final String localId;

    private AlbumCard(String localId, String mongoId, VideoGroupActivity activity) {
        this.localId = localId;
        this.mongoId = mongoId;
        this.activity = activity;
    }

    static AlbumCard open(TogetherUploadService service, String title) throws Exception {
        service.uploadData(2, 1, new AlbumData(title));
        // Waiting on mongoId rather than on the row itself means the card opens only after the
        // album exists on the server. Titles are the lookup key, so with two albums of one title
        // the first row the provider returns wins.
        OnlineQueue.waitFor(() -> column(Contract.ALBUM_CONTENT_URI, "title", title, "mongoId") != null);
        String localId = column(Contract.ALBUM_CONTENT_URI, "title", title, "albumID");
        // The card receives the same extras the album list passes: the local id as an int under
        // "album_id" and the by-album content URI.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoGroupActivity.class)
                .putExtra("album_id", Integer.parseInt(localId)).putExtra("baseUri", Contract.CONTENT_URI_BY_ALBUM);
        return new AlbumCard(localId, column(Contract.ALBUM_CONTENT_URI, "title", title, "mongoId"),
                Robolectric.buildActivity(VideoGroupActivity.class, intent).setup().get());
    }

    /** A record saved in the app with a local 3 s video and uploaded to the server (svc(1,3)). */
    static File uploadedRecord(TogetherUploadService service, String title) throws Exception {
        // The file is named after the title in the app's files directory, so a second record with
        // the same title overwrites it.
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), title + ".mp4");
        byte[] bytes = new byte[600000];
        // Each byte is its index cut to 8 bits, so the content repeats every 256 bytes; for
        // example bytes[300] is 44. Compose and export tests compare their output files byte for
        // byte against this file.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(video.toPath(), bytes);
        // What the device's media framework reads from it.
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, MediaMetadataRetriever.METADATA_KEY_DURATION,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT};
        // Each value pairs with the key at the same index; 3000 ms matches the 3 s duration set on
        // the record.
        String[] values = {"yes", "3000", "640", "480"};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), keys[i], values[i]);
        }
        ExtendedRecordGson record = new ExtendedRecordGson();
        record.title = title;
        record.duration = 3;
        record.localVideoPath = video.getAbsolutePath();
        service.uploadData(1, 3, new RecordData(-1, record, null, null, false, null, null, true));
        // Polls until the record's uploadState column reads "4"; open and the tests wait in the
        // same way before acting.
        OnlineQueue.waitFor(() -> "4".equals(column(Contract.RECORD_CONTENT_URI, "title", title, "uploadState")));
        return video;
    }

    /** Adds the record as the card's "by date" picker returns it (188). */
    void addByDate(String recordTitle) {
        // The presenter call must come first, because it is what makes the card start the picker
        // whose intent started() then takes.
        AlbumCardPresenter.getInstance().onAddByDate();
        String id = column(Contract.RECORD_CONTENT_URI, "title", recordTitle, "recordID");
        // The picker's answer is an ArrayList of Integer record ids under "selectedItems", with
        // RESULT_OK.
        result(started(), Activity.RESULT_OK, new Intent().putIntegerArrayListExtra("selectedItems",
                new ArrayList<>(Collections.singletonList(Integer.valueOf(id)))));
    }

    /** Clicks a control of the card; the intent of the screen it started for a result, or null. */
    Intent press(int viewId) {
        activity.findViewById(viewId).performClick();
        return started();
    }

    Intent started() {
        // Work the click posted to the main thread, such as startActivityForResult, runs only when
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call consumes one entry, so a second call returns the next started intent, or null
        // when there is none.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** Hands the finished screen's result to the card, as Android does on return. */
    void deliver(Intent started, Activity finished) {
        // Idling first lets the finished screen's posted work set its result before the code and
        // intent are read.
        shadowOf(Looper.getMainLooper()).idle();
        result(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private void result(Intent started, int code, Intent data) {
        shadowOf(activity).receiveResult(started, code, data);
    }

    String local(String column) {
        return column(Contract.ALBUM_CONTENT_URI, "albumID", localId, column);
    }

    /** The album as the server has it (GET albums/{id} with the app's session). */
    JsonObject server() throws Exception {
        // The path is appended to serverURL as is, and the app's session id goes in the
        // Authorization header.
        HttpURLConnection conn = (HttpURLConnection) new URL(Model.getInstance().config.serverURL + "albums/" + mongoId).openConnection();
        conn.setRequestProperty("Authorization", Model.getInstance().auth.getSessionId());
        try (InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8")) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("album");
        }
    }

    private static String column(Uri table, String key, String value, String column) {
        // The value is bound through the "?" argument, not written into the SQL, and only the one
        // requested column is projected.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table,
                new String[]{column}, key + "=?", new String[]{value}, null);
        String found = null;
        if (c != null) {
            // Only the first row is read; no row, or a null cursor, gives null.
            if (c.moveToFirst()) found = c.getString(0);
            c.close();
        }
        return found;
    }
}
