/*
 * Gives every media source a 4000 ms duration so the editor's player can prepare, opens
 * VideoEditorActivity on a record's file and runs trimFirstHalf, which hands the fake surface to
 * the editor, waits for its helper to be prepared, sets the range and taps trim. The first test
 * checks the written bytes through EditorFixture.result. The second imports its own record titled
 * "mp4clip" and checks the cut file's folder and extension.
 */
package ru.cyvavo.together.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.VideoEditorActivity;
import ru.cyvavo.together.views.playback.PlaybackEditSeekBar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 29: VideoEditorActivity (title, localId, url) plays the record's file; with the range moved
 * to its first half, "trim" writes the cut video and returns it (newFileName) with RESULT_OK; a
 * clip whose name holds "mp4" (mp4clip.mp4) is cut into its own folder as an .mp4.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TrimTest {

    @Test
    public void trimWritesTheCutVideo() throws Exception {
        // MediaInfo takes a duration of 4000 and a preparation delay of 0, so preparing completes
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        Activity editor = EditorFixture.open(VideoEditorActivity.class, "url", new Intent().putExtra("title", "Clip"));
        trimFirstHalf(editor);

        assertArrayEquals(RecordFixture.VIDEO, EditorFixture.result(editor, VideoEditorActivity.INTENT_NEW_FILE_NAME));
    }

    @Test
    public void trimOfAClipNamedMp4StaysInItsFolder() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The record's video path is read back from its row rather than built from the title.
        int localId = RecordFixture.importRecord(RecordFixture.boot(), "mp4clip", false);
        File source = new File(RecordFixture.row(localId).getAsString("localVideoPath"));
        // Built directly instead of through EditorFixture.open so localId and url point at this
        // record's file.
        Activity editor = Robolectric.buildActivity(VideoEditorActivity.class, new Intent(TogetherApplication.getInstance(), VideoEditorActivity.class)
                .putExtra("title", "mp4clip").putExtra("localId", localId).putExtra("url", source.getAbsolutePath()).putExtra("contentDuration", 2000000)).setup().get();
        trimFirstHalf(editor);

        // Called for the wait and checks it performs; its bytes are not compared here.
        EditorFixture.result(editor, VideoEditorActivity.INTENT_NEW_FILE_NAME);
        File cut = new File(shadowOf(editor).getResultIntent().getStringExtra(VideoEditorActivity.INTENT_NEW_FILE_NAME));
        // The cut file must sit in the same folder as the source.
        assertEquals(source.getParentFile(), cut.getParentFile());
        // The name is passed as the message so a failure shows what was written.
        assertTrue(cut.getName(), cut.getName().endsWith(".mp4"));
    }

    /** Plays the editor's file on its surface, moves the range to its first half and taps trim. */
    private static void trimFirstHalf(Activity editor) throws Exception {
        // The fake holder's callbacks are called by hand, since the editor's player needs its
        // surface created before it can prepare.
        ShadowSurfaceView.FakeSurfaceHolder surface = ((ShadowSurfaceView) shadowOf((SurfaceView) editor.findViewById(R.id.videoPlaybackSurface))).getFakeSurfaceHolder();
        // Iterates a copy, so a callback that registers or removes callbacks while running doesn't
        // throw ConcurrentModificationException.
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            callback.surfaceCreated(surface);
        }
        // Polls the private isPrepared flag of the editor's helper field by reflection; renaming
        // either field fails the test at run time, not at compile time.
        OnlineQueue.waitFor(() -> ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(editor, "helper"), "isPrepared"));
        // The range bar is taken as the first child of seekBarLayout.
        PlaybackEditSeekBar range = (PlaybackEditSeekBar) ((ViewGroup) editor.findViewById(R.id.seekBarLayout)).getChildAt(0);
        // Calls the listener as a drag would, with values 0 and 50.
        range.onRangeSeekBarValuesChanged(range, 0, 50);
        editor.findViewById(R.id.trim).performClick();
    }
}
