/*
 * Lets the user preview and pick a soundtrack for the hosting activity. The soundtrack is either a
 * remote row from the app's soundtrack content provider or a local audio file chosen through the
 * system picker. Previews stream the row's audioUrl through one AudioSoundtrackMediaPlayer, which
 * reports back through onPrepared, onCompletion and onError. While it plays, a Handler polls it
 * every 500 ms and posts SoundTimeChangeEvent on the app event bus. A selection finishes the
 * activity with a result Intent holding the title plus a remote id or a local path, unless a paid
 * track sends the user to the premium screen. Call onActivityStart and onActivityStop in pairs:
 * stop nulls the fragment, after which every fragment-guarded method does nothing.
 */
package ru.cyvavo.together.presenters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.webkit.MimeTypeMap;

import com.google.common.eventbus.Subscribe;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.GoPremiumActivity;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.events.SoundTimeChangeEvent;
import ru.cyvavo.together.events.app.NetworkConnectionChangedEvent;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.utils.FileUtils;
import ru.cyvavo.together.utils.MediaPlayerErrorUtil;
import ru.cyvavo.together.utils.PickImagesUtil;
import ru.cyvavo.together.utils.TimeUtil;
import ru.cyvavo.together.views.fragments.SoundtracksFragment;
import ru.cyvavo.together.views.helpers.AudioSoundtrackMediaPlayer;
import ru.cyvavo.together.views.sound.IPlaySoundtrack;

public class SoundtracksPresenter implements IPlaySoundtrack, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Request code for the local audio picker; onActivityResult acts only on this code and ignores
     * any other.
     */
    private static final int SELECT_LOCAL_SOUNDTRACK_REQUEST_CODE = 6546;
    /**
     * Delay in milliseconds before the first progress poll and between later polls.
     */
    private static final int TIME_UPDATE_INTERVAL = 500;

    private SoundtracksFragment fragment;

    /**
     * Null whenever nothing is loaded: releaseAnyPlayback releases and nulls it, and
     * initMediaPlayer creates a new one on demand.
     */
    private AudioSoundtrackMediaPlayer soundMp;

    private TogetherApplication app = TogetherApplication.getInstance();

    // 0 - idle, 1 - playing, 2 - completed, 3 - error
    private int currentMpState = 0;

    /**
     * Local row id of the previewed track, -1 for none; play() compares against it to tell a new
     * track from a resume.
     */
    private int currentlyPlayingId = -1;
    /**
     * Stream address taken from the row's audioUrl column, null when no preview is loaded.
     */
    public String currentUrl = null;

    /**
     * Pending choice sent back in the result Intent; selectRemote nulls the local path, and a
     * local pick nulls the remote id and title before filling them again.
     */
    private String selectedRemoteId = null;
    private String selectedTitle = null;
    private String selectedLocalPath = null;
    private boolean selectedPaid = false;

    // Handler to update UI timer, progress bar etc.
    private Handler mHandler = new Handler();

    public SoundtracksPresenter(SoundtracksFragment view) {
        fragment = view;
    }

    /**
     * Registers for bus events, so onNetworkChange is only delivered between start and stop.
     */
    public void onActivityStart() {
        app.downloadManager.checkoutSoundtracks();
        subscribe();
    }

    /**
     * The fragment is nulled last so the release above can still notify nothing stale, and so
     * later callbacks hit the fragment guards and return.
     */
    public void onActivityStop() {
        unsubscribe();
        releaseAnyPlayback();
        fragment = null;
    }

    @Override
    public void play(int localId) {

        // A different id loads a new track, while the same id resumes: play(5), pause(), play(5)
        // resumes, but play(7) releases the player and loads row 7.
        if (localId != currentlyPlayingId) {

            TLog.d(this, "Play", localId);

            currentlyPlayingId = localId;

            if (fragment != null) fragment.setCurrentlyPlayingId(currentlyPlayingId);

            playNewSoundtrack();
        }
        else {
            resumeSoundtrack();
        }
    }

    @Override
    public void pause() {
        TLog.d(this, "Pause");

        // Pauses only while the prepared player is actually running, and removes the poll so no
        // time events are posted while paused.
        if (currentlyPlayingId != -1 && soundMp != null && soundMp.isPlaying() && currentMpState == 1) {
            soundMp.pause();
            releaseHandler();
        }
    }

    @Override
    public void selectRemote(int localId) {
        // Any preview is stopped first because the activity is about to finish or open the premium
        // screen.
        releaseAnyPlayback();
        clearPlayingItem();

        ContentValues cv = findRemoteSoundtrackData(localId);

        // If the row lookup yields nothing, title, remote id and paid keep whatever an earlier
        // selection left in them.
        selectedLocalPath = null;
        if (cv != null && cv.size() != 0) {
            selectedTitle = cv.getAsString("title");
            selectedRemoteId = cv.getAsString("mongoID");
            selectedPaid = cv.getAsInteger("paid") == 1;
        }

        // Paid tracks for non-premium users open the premium screen instead of finishing; the
        // selected fields stay set meanwhile.
        if (selectedPaid && !Model.getInstance().auth.getIsUserPremium()) {
            //добавляем вопрос об оплате
            goPremium();
        }
        else {
            finishWithRemoteSound(selectedRemoteId);
        }
    }

    @Override
    public void selectLocal() {

        // The picker result returns through onActivityResult under
        // SELECT_LOCAL_SOUNDTRACK_REQUEST_CODE.
        if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            releaseAnyPlayback();
            clearPlayingItem();

            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

            fragment.startActivityForResult(Intent.createChooser(intent, "Select soundtrack"), SELECT_LOCAL_SOUNDTRACK_REQUEST_CODE);
        }
    }

    //region HELPERS

    private void resumeSoundtrack() {
        // State 0 means the player has not reported onPrepared yet, which starts it anyway; only a
        // paused player in state 1 is restarted here, along with its poll.
        if (currentMpState != 0) {
            TLog.d(this, "Resume playing");

            if (currentlyPlayingId != -1 && soundMp != null && !soundMp.isPlaying() && currentMpState == 1) {
                soundMp.start();
                updateHandler();
            }
        }
    }

    private void updateHandler() {
        // Posts the poll once; mUpdateTimeTask then reschedules itself for as long as the state
        // stays 1.
        mHandler.postDelayed(mUpdateTimeTask, TIME_UPDATE_INTERVAL);
    }

    private void releaseHandler() {
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * Stop is skipped in the error state, but release always runs, and nulling soundMp makes
     * initMediaPlayer build a fresh player next time.
     */
    private void releaseAnyPlayback() {
        TLog.d(this, "Release any playback before selection");

        if (soundMp != null) {
            if (soundMp.isPlaying() && currentMpState != 3) {
                releaseHandler();
                soundMp.stop();
            }
            soundMp.release();
            soundMp = null;
        }
    }

    /**
     * Resets to "nothing previewing" and lets the fragment clear its highlighted item.
     */
    private void clearPlayingItem() {
        currentlyPlayingId = -1;
        currentUrl = null;
        if (fragment != null) fragment.setCurrentlyPlayingId(currentlyPlayingId);
    }

    /**
     * Without a row or with an empty audioUrl, nothing is released or loaded and currentUrl stays
     * null.
     */
    private void playNewSoundtrack() {

        ContentValues cv = findRemoteSoundtrackData(currentlyPlayingId);

        currentUrl = null;
        if (cv != null && cv.size() != 0) {
            currentUrl = cv.getAsString("audioUrl");
        }

        if (currentUrl != null && !currentUrl.isEmpty()) {

            releaseAnyPlayback();

            initMediaPlayer();
        }
    }

    private void initMediaPlayer() {

        if (soundMp == null)
            soundMp = new AudioSoundtrackMediaPlayer(this);

        // State stays 0 until onPrepared reports the player ready, so pause and resume do nothing
        // before then.
        currentMpState = 0;
        soundMp.setUrl(currentUrl);
    }

    /**
     * Returns null when the id is -1 or there is no activity, an empty ContentValues when no row
     * matches, otherwise the row keyed by column name; callers check both null and size.
     */
    private ContentValues findRemoteSoundtrackData(int localId) {
        ContentValues cv = null;
        if (localId != -1 && fragment != null && fragment.getActivity() != null) {
            cv = new ContentValues();

            // Appending the id to the content URI restricts the query to that single row.
            Cursor c = fragment.getActivity().getContentResolver().query(
                    ContentUris.withAppendedId(Contract.SOUNDTRACK_CONTENT_URI, localId),
                    null, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                }
                c.close();
            }
        }

        return cv;
    }

    /**
     * Обновляем состояние
     * */
    public void timeChanged(final long lastTime, final int progress) {
        if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing())
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // lastTime is a long, so the division truncates before rounding: 2999 ms gives
                    // 2 seconds, not 3.
                    int sec = Math.round(lastTime / 1000);

                    app.eventBus.post(new SoundTimeChangeEvent(currentlyPlayingId, sec, progress));
                }
            });
    }

    /**
     * Polls the player and reports remaining time and progress through timeChanged.
     */
    private Runnable mUpdateTimeTask = new Runnable() {

        // Events fire only when the remaining time changes; this field lives in the single
        // runnable, so it carries over between tracks.
        private long lastTimeLast = 0;

        public void run() {

            // Rescheduling stops once the player is gone or the state leaves 1, which ends the
            // loop after completion or error.
            if(soundMp != null && currentMpState == 1) {
                long totalDuration = soundMp.getDuration();
                long currentDuration = soundMp.getCurrentPosition();

                // Remaining milliseconds: with duration 180000 and position 45000 this is 135000,
                // reported as 135 seconds.
                long timeLast = totalDuration - currentDuration;

                if (timeLast != lastTimeLast) {

                    lastTimeLast = timeLast;

                    int progress = (int) TimeUtil.getProgressPercentage(currentDuration, totalDuration);

                    SoundtracksPresenter.this.timeChanged(lastTimeLast, progress);
                }
                // Run again after the update interval
                mHandler.postDelayed(this, TIME_UPDATE_INTERVAL);
            }
        }
    };

    //endregion

    //region MEDIA PLAYER EVENTS

    @Override
    public void onPrepared(MediaPlayer mp) {
        TLog.d(this, "prepared");
        // The state is set to 1 before start so the pause and resume checks accept this player,
        // and polling begins right away.
        currentMpState = 1;
        soundMp.start();
        updateHandler();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        TLog.d(this, "completed");
        // Completion releases the player and clears the current id, so playing the same item again
        // reloads it instead of trying to resume.
        currentMpState = 2;

        releaseAnyPlayback();
        clearPlayingItem();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        TLog.e(this, "Soundtrack player error: " + MediaPlayerErrorUtil.getErrorMessage(what, extra));
        // State 3 makes releaseAnyPlayback skip stop(); returning false marks the error as
        // unhandled, after which MediaPlayer calls its completion listener if one is set.
        currentMpState = 3;
        return false;
    }

    //endregion

    //region EXTERNAL EVENTS
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the local picker request is handled, and only when the user confirmed with data.
        switch (requestCode) {
            case SELECT_LOCAL_SOUNDTRACK_REQUEST_CODE:
                if(resultCode == Activity.RESULT_OK && data != null){

                    TLog.d(this, "Local soundtrack selected");
                    Uri uri = data.getData();
                    onChooseLocalSoundTrack(uri);
                }
                break;
        }
    }

    /**
     * Derives a title and a file path from the picked Uri, then finishes with them only if the
     * path passes checkMimeType.
     */
    private void onChooseLocalSoundTrack(Uri uri) {

        if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {

            // A local choice drops any remote id and title left from an earlier selection.
            selectedRemoteId = null;
            selectedTitle = null;

            if (uri != null) {
                String scheme = uri.getScheme();
                if(scheme != null && !scheme.isEmpty()) {

                    // Content Uri: the title comes from the first row, as "Artist - Title" when
                    // both are present, else whichever one is non-empty, else DISPLAY_NAME; artist
                    // "A" with an empty title gives "A".
                    if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                        Cursor cursor = fragment.getActivity().getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                ContentValues cv = new ContentValues();
                                DatabaseUtils.cursorRowToContentValues(cursor, cv);

                                if (cv != null && cv.size() != 0) {

                                    String artist = null;
                                    if (cv.containsKey(Media.ARTIST))
                                        artist = cv.getAsString(Media.ARTIST);

                                    String title = null;
                                    if (cv.containsKey(Media.TITLE))
                                        title = cv.getAsString(Media.TITLE);

                                    if (artist != null && !artist.isEmpty() && title != null && !title.isEmpty())
                                        selectedTitle = String.format("%s - %s", artist, title);
                                    else if (artist != null && !artist.isEmpty())
                                        selectedTitle = artist;
                                    else if (title != null && !title.isEmpty())
                                        selectedTitle = title;

                                    if (selectedTitle == null || selectedTitle.isEmpty())
                                        selectedTitle = cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
                                }
                            }
                            cursor.close();
                        }
                        // The path is resolved even when the cursor was null or empty.
                        selectedLocalPath = PickImagesUtil.getPath(fragment.getActivity(), uri);
                    }
                    else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                        // File Uri: the path is the Uri path and the title comes from embedded
                        // metadata; a failing setDataSource is only logged before extraction is
                        // tried.
                        selectedLocalPath = uri.getPath();

                        //получаем мета-данные файла
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(uri.getPath());
                        } catch(RuntimeException e) {
                            TLog.e(this, "Can't setDataSource: (filename = " + uri.getPath() + ") "+e.getMessage());
                        }

                        selectedTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        try { mmr.release(); } catch (java.io.IOException e) { TLog.e(this, "release failed: ", e.getMessage()); }
                    }
                }
            }

            TLog.d(this, "Soundtrack title: " + selectedTitle + " LocalPath: " + selectedLocalPath);

            // A Uri that yields no path, such as an unhandled scheme, fails the check and shows
            // the error dialog.
            if (checkMimeType(this.selectedLocalPath)) {
                finishWithLocalSound();
            }
            else {
                TLog.e(this, "Unsupported soundtrack mime type");
                fragment.openDialog(6);
                // The rejected choice is cleared so no stale path or title reaches a later result.
                selectedLocalPath = null;
                selectedTitle = null;
            }
        }
    }

    @Subscribe
    public void onNetworkChange(NetworkConnectionChangedEvent event) {
        if (event == null) return;
        if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) return;

        // A suitable network resumes the preview and anything else pauses it; the fragment's
        // network indicator is refreshed in both cases.
        if (app.isNetworkSuiable()) {
            resumeSoundtrack();
        }
        else {
            pause();
        }
        fragment.updateNetworkState();
    }
    //endregion

    //region HELPERS

    private boolean checkMimeType(String path) {

        // Accepts when the extension's MIME type ends with mp4, mp3 or audio/mpeg, so "song.mp3"
        // maps to audio/mpeg and passes. Without an extension, the raw path's ending decides. A
        // null or empty path gives false.
        boolean result = false;

        if (path != null && !path.isEmpty()) {

            String extension = FileUtils.getFileExtensionFromUrl(path);
            if(extension != null && !extension.isEmpty()) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String type = mime.getMimeTypeFromExtension(extension);
                if (type != null && !type.isEmpty()) {
                    TLog.d(this, "Extention type is ", type);
                    if (type.endsWith("mp4") || type.endsWith("mp3") || type.endsWith("audio/mpeg")) result = true;
                }
            }
            else {
                TLog.d(this, "Url is ", path);
                if (path.endsWith("mp4") || path.endsWith("mp3")) result = true;
            }
        }

        return result;
    }

    /**
     * Returns the title and local path to the caller and closes the screen.
     */
    private void finishWithLocalSound() {
        if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            Intent intent = new Intent();
            intent.putExtra("soundtrackTitle", selectedTitle);
            intent.putExtra("soundtrackLocalPath", selectedLocalPath);

            fragment.getActivity().setResult(Activity.RESULT_OK, intent);
            fragment.getActivity().finish();
        }
    }

    public void finishWithRemoteSound(String remoteId) {
        if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            // The feature use is recorded before the title and remote id are returned.
            PremiumTrackingHelper.trackFeature("soundtrack");

            Intent intent = new Intent();
            intent.putExtra("soundtrackTitle", selectedTitle);
            intent.putExtra("soundtrackRemoteId", remoteId);

            fragment.getActivity().setResult(Activity.RESULT_OK, intent);
            fragment.getActivity().finish();
        }
    }

    public void finishWithNothing() {
        if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            // Closes the screen with a canceled result and no extras.
            fragment.getActivity().setResult(Activity.RESULT_CANCELED);
            fragment.getActivity().finish();
        }
    }

    /**
     * Logs the premium prompt and opens GoPremiumActivity with a tracking parameter, leaving this
     * screen open beneath it.
     */
    private void goPremium() {
        if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {

            app.ga.go_premium("Soundtracks");

            Intent intent = new Intent(fragment.getActivity(), GoPremiumActivity.class);
            PremiumTrackingHelper.addTrackingParam(intent, "soundtrack");
            fragment.startActivity(intent);
        }
    }

    //endregion

    //region BUS

    protected void subscribe() {
        // Any registration exception is swallowed, so a failed register leaves the presenter
        // without network events.
        try {
            app.eventBus.register(this);
        }
        catch(Exception e) { }
    }

    protected void unsubscribe() {
        // Guava's EventBus throws IllegalArgumentException when unregistering an object that is
        // not registered; the catch absorbs it.
        try {
            app.eventBus.unregister(this);
        }
        catch(Exception e) { }
    }

    //endregion
}
