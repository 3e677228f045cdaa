package ru.cyvavo.together.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowContentResolver;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.record.ExtendedRecordGson;
import ru.cyvavo.together.service.TogetherUploadService;

/**
 * What the record jobs' tests share: a record the app imports (svc(1,3)) from a small video file
 * the test writes, its local row, and the server stand-in's answers read over HTTP.
 */
final class RecordFixture {
    static final byte[] VIDEO = new byte[40000];

    static {
        for (int i = 0; i < VIDEO.length; i++) VIDEO[i] = (byte) (i * 7);
    }

    private RecordFixture() {
    }

    /**
     * The app started online with a guest, its upload service bound, and the device's MediaStore as
     * the app meets it: the app's files are not indexed (it asks the scanner by broadcast), so a
     * query finds none and a delete by path removes none. (Robolectric's fake MediaStore throws on
     * any delete by path.)
     */
    static TogetherUploadService boot() throws Exception {
        AppRunner.boot();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        return OnlineQueue.bind();
    }

    /** Imports a record of VIDEO; with upload, waits until its video is in the cloud. */
    static int importRecord(TogetherUploadService service, String title, final boolean upload) throws Exception {
        return importRecord(service, title,
                new File(TogetherApplication.getInstance().getFilesDir(), title.replace(' ', '_') + ".mp4"), upload);
    }

    /** The same, with VIDEO written to video. */
    static int importRecord(TogetherUploadService service, String title, File video, final boolean upload) throws Exception {
        Files.write(video.toPath(), VIDEO);
        ExtendedRecordGson record = new ExtendedRecordGson();
        record.title = title;
        record.duration = 2;
        record.localVideoPath = video.getAbsolutePath();
        service.uploadData(1, 3, new RecordData(-1, record, null, null, false, null, null, upload));
        final String where = "title='" + title + "'";
        OnlineQueue.waitFor(() -> row(where) != null && row(where).getAsString("mongoID") != null
                && (!upload || Integer.valueOf(4).equals(row(where).getAsInteger("uploadState"))));
        return row(where).getAsInteger("recordID");
    }

    static ContentValues row(int localId) {
        return row("recordID=" + localId);
    }

    static ContentValues row(String where) {
        Cursor c = TogetherApplication.getInstance().getContentResolver().query(Contract.RECORD_CONTENT_URI,
                null, where, null, null);
        ContentValues cv = null;
        if (c.moveToFirst()) {
            cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, cv);
        }
        c.close();
        return cv;
    }

    /** GET of a server path as the signed-in user. */
    static JsonObject server(String path) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(Model.getInstance().config.serverURL + path).openConnection();
        http.setRequestProperty("Authorization", Model.getInstance().auth.getSessionId());
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }
}
