package ru.cyvavo.together;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialFlowTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstRunGoesStartLocationMusicAuthThenMainList() {
        // On a first run the start screen stays (a shown tutorial would go straight to the main list).
        TutorialStartActivity start = Robolectric.buildActivity(TutorialStartActivity.class).setup().get();
        start.onClick(null);
        Intent intent = next(start, TutorialLocationActivity.class);

        // No location here: the first tap opens the location settings, the tap after returning goes on.
        TutorialLocationActivity location = Robolectric.buildActivity(TutorialLocationActivity.class, intent).setup().get();
        location.onClick(null);
        Intent settings = shadowOf(location).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(location).receiveResult(settings, Activity.RESULT_CANCELED, null);
        location.onClick(null);
        intent = next(location, TutorialMusicActivity.class);

        TutorialMusicActivity music = Robolectric.buildActivity(TutorialMusicActivity.class, intent).setup().get();
        music.findViewById(R.id.tutorial_music_button).performClick();
        intent = next(music, TutorialAuthActivity.class);

        TutorialAuthActivity auth = Robolectric.buildActivity(TutorialAuthActivity.class, intent).setup().get();
        // The app is initialised by now, so the tap goes straight to the main list.
        auth.onClick(null);
        next(auth, MainListCompatActivity.class);
    }
}
