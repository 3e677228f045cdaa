/*
 * Creates a record on the server directly over HTTP as the signed-in user, without going through
 * the app. It returns the id the server assigned, so tests can later find the app's local copy of
 * that record.
 */
package ru.cyvavo.together.jobs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ru.cyvavo.together.model.Model;

/** Records made on the server by the user's other device (POST records as the signed-in user). */
final class ServerSide {
    private ServerSide() {
    }

    /** A record created at the given epoch second (UTC); returns its server id. */
    static String record(String title, long created, String locality) throws Exception {
        // The form carries a 3 second duration, a zero UTC offset and an external path built from
        // the title. Only when locality is given does it add the locality and fixed coordinates.
        // The plus sign of the offset is written already encoded as %2B.
        String form = "title=" + URLEncoder.encode(title, "UTF-8") + "&duration=3.0&utc_offset=%2B00:00&created=" + created
                + "&external_id=%2Fother%2F" + URLEncoder.encode(title, "UTF-8") + ".mp4"
                + (locality == null ? "" : "&locality=" + URLEncoder.encode(locality, "UTF-8") + "&latitude=43.1&longitude=131.9");
        HttpURLConnection http = (HttpURLConnection) new URL(Model.getInstance().config.serverURL + "records").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", Model.getInstance().auth.getSessionId());
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), "UTF-8")) {
            // Gson's static parseReader reads the reply, and the id is taken from record.record_id
            // in the JSON.
            JsonObject record = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("record");
            return record.get("record_id").getAsString();
        }
    }
}
