package ru.cyvavo.together;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.cyvavo.together.model.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The start as the launcher runs it: a fresh install, then a start with the tutorial seen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {

    private static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return AppRunner.launch(launcher, 3000);
    }

    @Test
    public void freshInstallShowsTheTutorialAsAGuestThenTheMainList() throws Exception {
        TogetherApplication app = AppRunner.boot();
        assertTrue(app.getBound());
        Activity shown = launch();
        assertEquals(TutorialStartActivity.class, shown.getClass());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.tutorial_start_btn).getVisibility());
        Model model = Model.getInstance();
        assertTrue(model.auth.isGuestUser());
        assertNotEquals("emptySession", model.auth.getSessionId());
        assertTrue(model.auth.getUserLocalId() > 0);

        model.config.setTutorialShown(true, true);
        assertEquals(MainListCompatActivity.class, launch().getClass());
    }
}
