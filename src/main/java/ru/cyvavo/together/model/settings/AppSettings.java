/*
 * Keeps the app's persisted settings in a process-wide instance backed by SharedPreferences. read
 * must run first: it stores the preferences object, writes defaults when no UID is stored, then
 * copies every key into a cached field. The getters serve only those cached fields and never touch
 * the preferences. save goes the other way: it pulls current values from the Model's auth, config,
 * record, album, importRecords and videoRecording parts into the fields and writes them all back
 * with apply. reset overwrites the stored keys with defaults using commit.
 */
package ru.cyvavo.together.model.settings;

import android.content.SharedPreferences;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.Model;

public class AppSettings {
    /**
     * Default returned for unset string keys, so an unset value reads as this string rather than
     * null; userAvailable tests against it.
     */
    public final static String VALUE_NONE = "settings.none.value";

    /**
     * These keys name the SharedPreferences entries; renaming one makes read look under the new
     * name and lose the value already stored.
     */
    public final static String KEY_UID = "settings.uid";
    public final static String KEY_USER_ID = "settings.user.id";
    public final static String KEY_SESSION_ID  = "settings.session.id";
    public final static String KEY_AUTH_TYPE = "settings.auth.type";
    public final static String KEY_RECORD_QUALITY = "settings.record.quality";
    private final static String KEY_TWITTER_TOKEN = "settings.twitter.token";
    private final static String KEY_TWITTER_SECRET = "settings.twitter.secret";

    private final static String KEY_USE_GPLAY_SERVICES = "settings.use.google.play.services";
    private final static String KEY_SAVE_TO_LIBRARY_MODE = "settings.save.to.library.mode";
    private final static String KEY_USE_CELLULAR = "settings.usecellular";
    private final static String KEY_BAD_FILENAMES_VALIDATED = "settings.badFilenamesValidated";
    private final static String KEY_TUTORIAL_SHOWN = "settings.tutorial.shown";
    private final static String KEY_ALBUM_CARD_TUTORIAL_SHOWN = "settings.albumcard.tutorialshown";

    private final static String KEY_LAST_DELETE_SYNC = "settings.delete.sync";
    private final static String KEY_LAST_ASKED_TO_IMPORT = "settings.import.asked";
    private final static String KEY_LAST_APP_VERSION = "settings.app.version";
    private final static String KEY_LAST_BORDERS_ETAG = "settings.borders.etag";
    private final static String KEY_LAST_STICKERS_ETAG = "settings.stickers.etag";
    private final static String KEY_NEED_SHOW_CLOUD_EXCEED = "settings.need.shown.cloud.exceed";
    private static final String KEY_DRAWER_ONCE_SHOWN = "settings.drawer.shown";
    private static final String KEY_RATE_APP_DIALOG_SHOWN = "settings.rateappdialog.shown";
    private static final String KEY_MOBILE_NETWORK_DIALOG_SHOWN = "settings.mobile_network.shown";

    private final static String KEY_GCM_REGISTRATION_ID = "settings.gcm.registration.id";

    /**
     * Source of the live values that save copies into the cached fields; fetched once in the
     * constructor.
     */
    protected Model model;
    /**
     * Set only by read; create, reset and save all take their editor from it, so read must run
     * before them.
     */
    protected SharedPreferences cachedPref;

    private Boolean cachedUseGooglePlayServices;
    private String cachedSessionId; 
    private int cachedAuthType;
    private int cachedRecordQuality;
    private int cachedSaveToLibraryMode;
    private boolean cachedUseCellular;
    private boolean cachedBadFilenamesValidated;
    private boolean tutorialShown;
    private boolean albumCardTutorialShown;
    private String cachedUserId;
    private String cachedTwitterToken;
    private String cachedTwitterSecret;
    private long lastDeleteSync;
    private long lastImportAsked;
    private String lastAppVersion;
    private String lastBordersEtag;
    private String lastStickersEtag;
    private boolean needShowCloudExceed;
    private boolean drawerOnceShown;
    private boolean rateAppDialogShown;
    private boolean mobileNetworkDialogShown;

    private String gcmRegistrationId;

    /**
     * Written to KEY_UID by create; the local uid variable in read shadows this field, and read
     * does not assign the field.
     */
    public String uid;

    protected static AppSettings instance;

    /**
     * Builds the instance on the first call, which also fetches Model.getInstance() through the
     * constructor; later calls return the stored instance.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public AppSettings() {
        model = Model.getInstance();
    }

    /**
     * Meant to run before any getter: until it does, every cached field keeps its Java default,
     * and create and reset have no preferences to write to.
     */
    public void read(SharedPreferences pref) {
        cachedPref = pref;

        TLog.d(this, "Read settings with SharedPreferences object...");

        // A missing UID is treated as a first run; create writes defaults, and the reads below
        // then pick those defaults up.
        String uid = cachedPref.getString(KEY_UID, VALUE_NONE);
        if(uid == null || uid.equals(VALUE_NONE)){
            TLog.w(this, "UID not found. Create Default Settings");
            create();
        }

        // For every key that reset covers, the defaults passed here equal the values reset writes,
        // so a missing key and a reset key read the same.
        cachedUserId = pref.getString(KEY_USER_ID, VALUE_NONE);
        cachedSessionId = pref.getString(KEY_SESSION_ID, VALUE_NONE);
        cachedAuthType = pref.getInt(KEY_AUTH_TYPE, 0);
        cachedRecordQuality = pref.getInt(KEY_RECORD_QUALITY, 0);
        cachedTwitterToken = pref.getString(KEY_TWITTER_TOKEN, VALUE_NONE);
        cachedTwitterSecret = pref.getString(KEY_TWITTER_SECRET, VALUE_NONE);

        // Google Play services defaults to on and save-to-library mode to 3 when these keys are
        // absent.
        cachedUseGooglePlayServices = pref.getBoolean(KEY_USE_GPLAY_SERVICES, true);
        cachedSaveToLibraryMode = pref.getInt(KEY_SAVE_TO_LIBRARY_MODE, 3);
        cachedUseCellular = pref.getBoolean(KEY_USE_CELLULAR, false);
        cachedBadFilenamesValidated = pref.getBoolean(KEY_BAD_FILENAMES_VALIDATED, false);
        tutorialShown = pref.getBoolean(KEY_TUTORIAL_SHOWN, false);
        albumCardTutorialShown = pref.getBoolean(KEY_ALBUM_CARD_TUTORIAL_SHOWN, false);

        lastDeleteSync = pref.getLong(KEY_LAST_DELETE_SYNC, 0L);
        lastImportAsked = pref.getLong(KEY_LAST_ASKED_TO_IMPORT, 0L);
        lastAppVersion = pref.getString(KEY_LAST_APP_VERSION, VALUE_NONE);
        lastBordersEtag = pref.getString(KEY_LAST_BORDERS_ETAG, VALUE_NONE);
        lastStickersEtag = pref.getString(KEY_LAST_STICKERS_ETAG, VALUE_NONE);
        needShowCloudExceed = pref.getBoolean(KEY_NEED_SHOW_CLOUD_EXCEED, false);
        drawerOnceShown = pref.getBoolean(KEY_DRAWER_ONCE_SHOWN, false);
        rateAppDialogShown = pref.getBoolean(KEY_RATE_APP_DIALOG_SHOWN, false);
        mobileNetworkDialogShown = pref.getBoolean(KEY_MOBILE_NETWORK_DIALOG_SHOWN,false);

        gcmRegistrationId = pref.getString(KEY_GCM_REGISTRATION_ID, VALUE_NONE);

        TLog.d("SaveToLibraryMode: " + cachedSaveToLibraryMode);
        TLog.d("User Id: " + cachedUserId);
        TLog.d("User AuthType: " + cachedAuthType);
        TLog.d("Use Cellular: " + cachedUseCellular);
    }


    /*
     * Create default keys into SharePreferences
     */
    protected void create() {
        // Inside read this runs after cachedPref is set; commit writes synchronously, so the UID
        // is stored before reset runs.
        SharedPreferences.Editor editor = cachedPref.edit();

        // Writes the uid field, not the value that read just checked.
        editor.putString(KEY_UID, uid);
        editor.commit();

        // reset commits the default values for the remaining keys.
        reset();
    }

    public void save() {
        TLog.d(this, "save settings...");

        // The editor below needs cachedPref, so when read has not run, the application's
        // loadSettings is called first.
        if(cachedPref == null){
            TLog.d(this, "preventing Null-pointer exception of cachedPref");
            TogetherApplication.getInstance().loadSettings();

        }

        // Every value is pulled from the Model part that owns it, so the stored file reflects the
        // Model, not the fields loaded by read.
        cachedSessionId = model.auth.getSessionId();
        cachedUserId = model.auth.getUserRemoteId();
        cachedAuthType = model.auth.getAuthType();
        cachedTwitterToken = model.auth.getTwitterToken();
        cachedTwitterSecret = model.auth.getTwitterSecret();

        cachedRecordQuality = model.videoRecording.getPreferredProfile();

        cachedUseGooglePlayServices = model.record.getIsUsingGooglePlayServices();
        cachedSaveToLibraryMode = model.config.getSavePolicy();
        cachedUseCellular = model.config.isUseCellular();
        cachedBadFilenamesValidated = model.config.isBadFilenamesValidated();
        tutorialShown = model.config.isTutorialShown();
        albumCardTutorialShown = model.config.isAlbumCardTutorialShown();

        lastDeleteSync = model.record.getLastRefreshDelete();
        lastImportAsked = model.importRecords.getLastTimeImportAsked();
        lastAppVersion = model.config.getLastAppVersion();
        lastBordersEtag = model.album.getLastBordersEtag();
        lastStickersEtag = model.record.getLastStickersEtag();
        needShowCloudExceed = model.config.doNeedNotifyCloudExceed();
        drawerOnceShown = model.config.isDrawerOnceShown();
        rateAppDialogShown = model.config.wasRateAppDialogShown();
        mobileNetworkDialogShown = model.config.wasMobileNetworkDialogShown();

        gcmRegistrationId = model.config.getRegistrationId();

        // All cached fields go into one editor, so a single apply stores the full set together.
        SharedPreferences.Editor editor = cachedPref.edit();

        editor.putBoolean(KEY_USE_GPLAY_SERVICES, cachedUseGooglePlayServices);
        editor.putString(KEY_USER_ID, cachedUserId);
        editor.putString(KEY_SESSION_ID, cachedSessionId);
        editor.putString(KEY_TWITTER_TOKEN, cachedTwitterToken);
        editor.putString(KEY_TWITTER_SECRET, cachedTwitterSecret);
        editor.putInt(KEY_AUTH_TYPE, cachedAuthType);
        editor.putInt(KEY_RECORD_QUALITY, cachedRecordQuality);
        editor.putInt(KEY_SAVE_TO_LIBRARY_MODE, cachedSaveToLibraryMode);
        editor.putBoolean(KEY_USE_CELLULAR, cachedUseCellular);
        editor.putBoolean(KEY_BAD_FILENAMES_VALIDATED, cachedBadFilenamesValidated);
        editor.putBoolean(KEY_TUTORIAL_SHOWN, tutorialShown);
        editor.putBoolean(KEY_ALBUM_CARD_TUTORIAL_SHOWN, albumCardTutorialShown);
        editor.putLong(KEY_LAST_DELETE_SYNC, lastDeleteSync);
        editor.putLong(KEY_LAST_ASKED_TO_IMPORT, lastImportAsked);
        editor.putString(KEY_LAST_APP_VERSION, lastAppVersion);
        editor.putString(KEY_LAST_BORDERS_ETAG, lastBordersEtag);
        editor.putString(KEY_LAST_STICKERS_ETAG, lastStickersEtag);
        editor.putBoolean(KEY_NEED_SHOW_CLOUD_EXCEED, needShowCloudExceed);
        editor.putBoolean(KEY_DRAWER_ONCE_SHOWN, drawerOnceShown);
        editor.putBoolean(KEY_RATE_APP_DIALOG_SHOWN, rateAppDialogShown);
        editor.putBoolean(KEY_MOBILE_NETWORK_DIALOG_SHOWN,mobileNetworkDialogShown);

        editor.putString(KEY_GCM_REGISTRATION_ID, gcmRegistrationId);
        // apply writes to disk asynchronously, unlike the commit used in create and reset.
        editor.apply();

        TLog.d("User Id: " + cachedUserId);
        TLog.d("User AuthType: " + cachedAuthType);
        TLog.d("Use GooglePlayServices: " + cachedUseGooglePlayServices);
        TLog.d("Save to library mode: " + cachedSaveToLibraryMode);
        TLog.d("Use Cellular: " + cachedUseCellular);
    }

    /**
     * Writes defaults to the preferences only; the cached fields keep their values until read runs
     * again.
     */
    public void reset() {
        SharedPreferences.Editor editor = cachedPref.edit();

        editor.putBoolean(KEY_USE_GPLAY_SERVICES, true);
        editor.putString(KEY_USER_ID, VALUE_NONE);
        editor.putString(KEY_SESSION_ID, VALUE_NONE);
        editor.putString(KEY_TWITTER_TOKEN, VALUE_NONE);
        editor.putString(KEY_TWITTER_SECRET, VALUE_NONE);
        editor.putInt(KEY_AUTH_TYPE, 0);
        editor.putInt(KEY_RECORD_QUALITY, 0);
        editor.putInt(KEY_RECORD_QUALITY, 0);
        editor.putInt(KEY_SAVE_TO_LIBRARY_MODE, 3);
        editor.putBoolean(KEY_USE_CELLULAR, false);
        editor.putBoolean(KEY_BAD_FILENAMES_VALIDATED, false);
        editor.putBoolean(KEY_TUTORIAL_SHOWN, false);
        editor.putLong(KEY_LAST_DELETE_SYNC, 0L);
        editor.putLong(KEY_LAST_ASKED_TO_IMPORT, 0L);
        editor.putString(KEY_LAST_APP_VERSION, VALUE_NONE);
        editor.putString(KEY_LAST_BORDERS_ETAG, VALUE_NONE);
        editor.putString(KEY_LAST_STICKERS_ETAG, VALUE_NONE);
        editor.putBoolean(KEY_NEED_SHOW_CLOUD_EXCEED, false);
        editor.putBoolean(KEY_DRAWER_ONCE_SHOWN, false);
        editor.putBoolean(KEY_RATE_APP_DIALOG_SHOWN, false);

        editor.putString(KEY_GCM_REGISTRATION_ID, VALUE_NONE);
        // commit blocks until the write has finished.
        editor.commit();
    }

    /**
     * The getters below return the values cached by read or save and do not consult the
     * preferences.
     */
    public int getSaveToLibraryMode() {
        return cachedSaveToLibraryMode;
    }

    public boolean getUsingGPlayServices() {
        return cachedUseGooglePlayServices;
    }

    public boolean getUseCellular() {
        return cachedUseCellular;
    }

    public boolean getBadFilenamesValidated() {
        return cachedBadFilenamesValidated;
    }

    public boolean tutorialOnceShown() {
        return tutorialShown;
    }

    public boolean albumCardTutorialShown() {
        return albumCardTutorialShown;
    }

    /**
     * Returns VALUE_NONE, not null, when no session id was stored.
     */
    public String getSessoinId() {
        return cachedSessionId;
    }

    public String getUserId() { return cachedUserId; }

    public String getUId()
    {
        return uid;
    }

    public int getAuthType() {
        return cachedAuthType;
    }

    /**
     * Holds the preferred profile that save copies from model.videoRecording.
     */
    public int getQualityProfile() { return cachedRecordQuality; }

    public String getTwitterToken() {
        return cachedTwitterToken;
    }

    public String getTwitterSecret() {
        return cachedTwitterSecret;
    }

    /**
     * Stays 0 until a delete-sync time has been stored and read, or saved.
     */
    public long getLastDeleteTimestamp() {
        return lastDeleteSync;
    }

    public long getLastTimeAskedToImport() {
        return lastImportAsked;
    }

    public String getLastAppVersion() {
        return lastAppVersion;
    }

    public String getLastBordersEtag() {
        return lastBordersEtag;
    }

    public String getLastStickersEtag() {
        return lastStickersEtag;
    }

    public boolean isNeedShowCloudExceed() {
        return needShowCloudExceed;
    }

    public boolean getDrawerOnceShown() { return drawerOnceShown; }

    public final boolean getRateAppDialogWasShown() {
        return rateAppDialogShown;
    }

    public final boolean wasMobileNetworkDialogShown() {
        return mobileNetworkDialogShown;
    }

    public String getRegistrationId() {
        return gcmRegistrationId;
    }

    /**
     * True only when both the session id and the user id are non-null and differ from VALUE_NONE.
     * For example, a stored user id with no session id gives false.
     */
    public Boolean userAvailable() {
        return  ((cachedSessionId != null && !cachedSessionId.equals(VALUE_NONE))
                && (cachedUserId != null && !cachedUserId.equals(VALUE_NONE)));
    }
}
