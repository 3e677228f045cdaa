/*
 * Checks video playback through the same playlist command the app's lists use. A record with its
 * file on the device must reach a started MediaPlayer whose data source is that file. A record
 * whose local file was deleted must bring up the download question instead, and after "yes" get
 * the video copied to the device. play() installs a create listener that captures every
 * MediaPlayer in players, so the tests read players.get(0) as the player the screen made.
 */
package ru.cyvavo.together.jobs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.VideoPlaybackActivity;
import ru.cyvavo.together.commands.videoplayer.InitVideoPlaylistCommand;
import ru.cyvavo.together.service.TogetherUploadService;
import ru.cyvavo.together.utils.DialogUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 24: a record's playlist (InitVideoPlaylistCommand, as the lists' "play" does) opens
 * VideoPlaybackActivity, which plays the record's file on the device. Job 27: a record whose video
 * is only in the cloud asks to download it (dialog 10); "yes" brings the MP4 to the device
 * (svc(1,7) link, svc(14,1) file download).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlaybackTest {
    /**
     * Filled by the create listener set in play(). JUnit builds a new instance for each test, so
     * every test starts with an empty list.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Test
    public void localRecordPlays() throws Exception {
        int localId = RecordFixture.importRecord(RecordFixture.boot(), "Sunset", false);
        play(localId);
        // play() returns as soon as any player exists, which may be before it starts, so the test
        // waits for isPlaying rather than asserting at once.
        OnlineQueue.waitFor(() -> players.get(0).isPlaying());

        ShadowMediaPlayer video = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(RecordFixture.row(localId).getAsString("localVideoPath")), video.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, video.getState());
    }

    @Test
    public void cloudOnlyRecordIsDownloadedToTheDevice() throws Exception {
        TogetherUploadService service = RecordFixture.boot();
        int localId = RecordFixture.importRecord(service, "Harbour", true);
        // Deleting the device copy after a finished upload leaves the record's video only in the
        // cloud, which is the case that leads to the download question.
        new File(RecordFixture.row(localId).getAsString("localVideoPath")).delete();
        VideoPlaybackActivity player = play(localId);

        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The id DialogUtil records for the showing dialog must equal the activity's
        // download-question constant, not some other dialog's id.
        assertEquals(VideoPlaybackActivity.DIALOG_ASK_FOR_DOWNLOAD, DialogUtil.currentDialogId);
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits until downloadState reads 4, the value asserted again below.
        // Integer.valueOf(4).equals(...) stays false while the column is null instead of throwing
        // on unboxing.
        OnlineQueue.waitFor(() -> Integer.valueOf(4).equals(RecordFixture.row(localId).getAsInteger("downloadState")));

        ContentValues row = RecordFixture.row(localId);
        assertEquals(4, (int) row.getAsInteger("downloadState"));
        // The file at localDeviceVideoPath must hold exactly the VIDEO bytes the fixture wrote, so
        // the downloaded copy matches byte for byte.
        assertArrayEquals(RecordFixture.VIDEO, Files.readAllBytes(new File(row.getAsString("localDeviceVideoPath")).toPath()));
        assertTrue(player.isFinishing());
    }

    /** Opens the record's playlist from a screen, as a record preview does, and lets its surface come up. */
    private VideoPlaybackActivity play(int localId) throws Exception {
        // Every media source reports a 2000 ms duration with a preparation delay of 0, so
        // preparing a shadow player completes immediately.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        InitVideoPlaylistCommand playlist = new InitVideoPlaylistCommand(screen.getContentResolver(), localId);
        playlist.run();
        playlist.startActivity(screen);
        Intent started = shadowOf(screen).getNextStartedActivity();
        // The player screen is built from the intent the playlist command started, so it gets
        // exactly the extras that command put in.
        VideoPlaybackActivity player = Robolectric.buildActivity(VideoPlaybackActivity.class, started).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder surface = ((ShadowSurfaceView) shadowOf((SurfaceView) player.findViewById(R.id.videoPlaybackSurface))).getFakeSurfaceHolder();
        // The callbacks are copied into a new list first, so a callback that adds or removes
        // itself during surfaceCreated cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            callback.surfaceCreated(surface);
        }
        // Returns once either a player exists or a dialog has appeared. This covers both the local
        // case and the cloud-only case, which asks before playing.
        OnlineQueue.waitFor(() -> !players.isEmpty() || ShadowDialog.getLatestDialog() != null);
        return player;
    }
}
