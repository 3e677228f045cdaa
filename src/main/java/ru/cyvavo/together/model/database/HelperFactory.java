package ru.cyvavo.together.model.database;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import ru.cyvavo.together.TogetherApplication;

/**
 * Holds the one DatabaseHelper of the process, obtained from ORMLite's OpenHelperManager.
 */
public class HelperFactory {
    private static DatabaseHelper databaseHelper;

    public static DatabaseHelper getHelper() {
        return databaseHelper;
    }

    public static void setHelper(TogetherApplication application) {
        databaseHelper = OpenHelperManager.getHelper(application, DatabaseHelper.class);
    }
}
