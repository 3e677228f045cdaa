/*
 * Base for a MediaPlayer whose source can be rewritten into an m3u8 stream URL on the configured
 * server and resolved before playback is set up. redirect() rewrites path, turns on m3u8 mode,
 * registers on the application event bus and asks the download manager to resolve the new URL.
 * onRedirectEvent matches the reply by its old URL, unregisters and passes it to the subclass's
 * onRedirectDone. continueInit() then configures looping music playback, sets the data source
 * (with an Authorization header in m3u8 mode), installs listeners and starts asynchronous
 * preparation.
 */
package ru.cyvavo.together.views.helpers;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.common.eventbus.Subscribe;

import java.util.HashMap;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.events.RedirectEvent;
import ru.cyvavo.together.model.Model;

public abstract class SoundRedirectableMediaPlayer extends MediaPlayer {
    protected TogetherApplication app = TogetherApplication.getInstance();
    protected boolean m3u8_mode; // в данном режиме воспроизводятся потоки .m3u8
    protected String path; //путь к файлу

    protected abstract void onRedirectDone(RedirectEvent event); //найдено перенаправление перед воспроизведением

    protected void redirect() {
        if (path != null && !path.isEmpty()) {
            Uri uri = Uri.parse(path);
            String unique = uri.getLastPathSegment();
            // For a last segment such as clip.mp4, the suffix from the first dot, .mp4, is
            // replaced by .m3u8, giving clip.m3u8. A name with no dot is kept as is and gets no
            // extension.
            int dotIndex = unique.indexOf(".");
            if (dotIndex != -1) {
                String sufix = unique.substring(dotIndex);
                unique = unique.replace(sufix, ".m3u8");
            }
            path = Model.getInstance().config.serverURL + "stream/" + unique;
            m3u8_mode = true;
            // Registering before the request means a reply posted during makeRedirect still
            // reaches onRedirectEvent.
            subscribe();
            app.downloadManager.makeRedirect(path);
        } else {
            TLog.e(this, "Failed to redirect. Empty url");
        }
    }

    @Subscribe
    public void onRedirectEvent(RedirectEvent event) {
        // Events for other URLs are ignored. The match is against the rewritten path, so it only
        // succeeds after redirect() has set it.
        if (event != null && event.getOldUrl() != null && event.getOldUrl().equals(path)) {
            unsubscribe();
            onRedirectDone(event);
        }
    }

    protected void continueInit() {
        try {
            // Any exception below, such as a bad data source, is only logged. Listeners and
            // prepareAsync are then never reached, so no prepared callback follows.
            setVolume(1f, 1f);
            setLooping(true);
            setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Only the redirected stream sends the session id header. Otherwise path goes to
            // setDataSource as a plain path or URL.
            if (path != null && m3u8_mode) {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", Model.getInstance().auth.getSessionId());
                Uri mUri = Uri.parse(path);
                setDataSource(app.getApplicationContext(), mUri, headers);
            } else {
                setDataSource(path);
            }
            // Listeners are installed before prepareAsync so that the prepared or error callback
            // cannot be missed.
            manageMediaPlayerListeners();
            prepareAsync();
        } catch (Exception e){
            TLog.e(this, TLog.getStackTraceString(e));
        }
    }

    protected void manageMediaPlayerListeners() {
    }

    protected void unsubscribe(){
        try {
            // Guava's EventBus throws IllegalArgumentException when unregistering an object that
            // is not registered. It is printed and ignored, so repeated calls do no harm.
            app.eventBus.unregister(this);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }
    protected void subscribe(){
        try {
            app.eventBus.register(this);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }
}
