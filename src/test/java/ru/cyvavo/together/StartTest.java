package ru.cyvavo.together;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteCompatibilityWalFlags;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start as the launcher runs it: a fresh install, then a start with the tutorial seen and the
 * next one, which shows a new user the first showcase; and the first start after an update of the
 * database with a stored user of no auth type.
 */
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

        // The next start, with the drawer shown once, shows a new user the showcase over the
        // create button.
        Activity main = launch();
        ArrayList<View> showcase = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(showcase,
                main.getString(R.string.tutorial_create_first_movie), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, showcase.size());
    }

    @Test
    public void startAfterADatabaseUpdateWithAStoredUserOfNoAuthTypeFinishes() throws Exception {
        // What an earlier version left: its database one version back, with the tables the upgrade
        // adds columns to, and a user stored with auth type 0.
        File data = RuntimeEnvironment.getTempDirectory().createIfNotExists("ru.cyvavo.together-dataDir").toFile();
        File databases = new File(data, "databases");
        File prefs = new File(data, "shared_prefs");
        databases.mkdirs();
        prefs.mkdirs();
        // SQLite's first open asks the application for its WAL settings, which would create the app
        // now, before its files are in place; the defaults it would read are set instead.
        SQLiteCompatibilityWalFlags.init(null);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(databases, "TogetherVideoCamera.db"), null);
        for (String table : new String[]{"user", "record", "album", "record_album"}) {
            db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY)");
        }
        db.setVersion(26);
        db.close();
        Files.writeString(new File(prefs, "together_preferences.xml").toPath(), "<map>"
                + "<string name=\"" + AppSettings.KEY_UID + "\">robolectric-device</string>"
                + "<string name=\"" + AppSettings.KEY_USER_ID + "\">42</string>"
                + "<string name=\"" + AppSettings.KEY_SESSION_ID + "\">session-42</string>"
                + "<int name=\"" + AppSettings.KEY_AUTH_TYPE + "\" value=\"0\" /></map>");

        TogetherApplication app = AppRunner.boot();
        assertTrue(app.dbUpgraded);
        assertTrue(app.getIsInited());
        assertTrue(Model.getInstance().auth.isEmptyUser());
    }
}
