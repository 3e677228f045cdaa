package ru.cyvavo.together.model;

import android.content.Context;
import android.content.Intent;

import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.events.app.UseCellularSettingChangedEvent;
import ru.cyvavo.together.model.settings.AppSettings;
import ru.cyvavo.together.service.TogetherUploadService;

/**
 * Fixed configuration values plus the flags persisted through AppSettings. Setters taking a flush
 * flag save all AppSettings when it is true; otherwise the value lives only in memory.
 */
public class ConfigModel {
    /**
     * Base address of the API. Callers append paths without a leading slash, so it ends with "/".
     * Read from the server_url string resource; it may be replaced before the first request.
     */
    public String serverURL;
    public String accept = "application/json";

    /** Set by TogetherApplication.initLog. logDir ends with "/". */
    public String logFile;
    public String logDir;

    public String shareRecordURL = "https://together.example/records/";
    public String shareAlbumURL = "https://together.example/albums/";
    public String togetherWebsiteUrl = "https://together.example/";
    public String togetherFacebookUrl = "https://together.example/facebook";
    public String togetherTwitterUrl = "https://together.example/twitter";
    public String togetherGooglePlusUrl = "https://together.example/googleplus";

    /** Schemes and host declared by the manifest's Twitter callback intent filters. */
    public String togetherTwitterCallbackUrlCrossAuth = "together-cross-auth://twitter";
    public String togetherTwitterCallbackUrlTutorial = "together-tutorial://twitter";

    /** Placeholders: no keys are shipped with this build. */
    public String twitterConsumerKey = "";
    public String twitterConsumerSecret = "";
    public String hockeyAppApiKey = "00000000000000000000000000000000";

    public String togetherAppName;

    /** Same default as AppSettings.reset(). */
    private int savePolicy = 3;
    private boolean useCellular;
    private boolean badFilenamesValidated;
    private boolean tutorialShown;
    private boolean albumCardTutorialShown;
    private String lastAppVersion;
    private boolean needNotifyCloudExceed;
    private boolean drawerOnceShown;
    private boolean rateAppDialogShown;
    private boolean mobileNetworkDialogShown;
    private String registrationId;

    public ConfigModel() {
        Context context = TogetherApplication.getInstance().getApplicationContext();
        serverURL = context.getString(R.string.server_url);
        togetherAppName = context.getString(R.string.app_name);
    }

    private void flush(boolean flush) {
        if (flush) {
            AppSettings settings = AppSettings.getInstance();
            settings.save();
        }
    }

    /**
     * 1 and 3 make a saved record upload; 3 also uploads imported records.
     */
    public int getSavePolicy() {
        return savePolicy;
    }

    public void setSavePolicy(int savePolicy, boolean flush) {
        this.savePolicy = savePolicy;
        flush(flush);
    }

    public boolean isUseCellular() {
        return useCellular;
    }

    /**
     * A changed value is passed to the upload service (intent type 222), which puts its queue
     * online or offline by it, and posted as UseCellularSettingChangedEvent for the screens.
     */
    public void setUseCellular(boolean useCellular, boolean flush) {
        boolean changed = this.useCellular != useCellular;
        this.useCellular = useCellular;
        flush(flush);
        if (changed) {
            TogetherApplication app = TogetherApplication.getInstance();
            Intent intent = new Intent(app, TogetherUploadService.class);
            intent.putExtra(TogetherUploadService.INTENT_TYPE, TogetherUploadService.INTENT_TYPE_CELLULAR);
            intent.putExtra(TogetherUploadService.INTENT_EXTRA_USE_CELLULAR, useCellular);
            app.startService(intent);
            app.eventBus.post(new UseCellularSettingChangedEvent(useCellular));
        }
    }

    public boolean isBadFilenamesValidated() {
        return badFilenamesValidated;
    }

    public void setBadFilenamesValidated(boolean badFilenamesValidated, boolean flush) {
        this.badFilenamesValidated = badFilenamesValidated;
        flush(flush);
    }

    public boolean isTutorialShown() {
        return tutorialShown;
    }

    public void setTutorialShown(boolean tutorialShown, boolean flush) {
        this.tutorialShown = tutorialShown;
        flush(flush);
    }

    public boolean isAlbumCardTutorialShown() {
        return albumCardTutorialShown;
    }

    public void setAlbumCardTutorialshown(boolean albumCardTutorialShown, boolean flush) {
        this.albumCardTutorialShown = albumCardTutorialShown;
        flush(flush);
    }

    public String getLastAppVersion() {
        return lastAppVersion;
    }

    public void setLastAppVersion(String lastAppVersion, boolean flush) {
        this.lastAppVersion = lastAppVersion;
        flush(flush);
    }

    public boolean doNeedNotifyCloudExceed() {
        return needNotifyCloudExceed;
    }

    public void setNeedNotifyCloudExceed(boolean needNotifyCloudExceed, boolean flush) {
        this.needNotifyCloudExceed = needNotifyCloudExceed;
        flush(flush);
    }

    public boolean isDrawerOnceShown() {
        return drawerOnceShown;
    }

    public void setDrawerOnceShown(boolean drawerOnceShown, boolean flush) {
        this.drawerOnceShown = drawerOnceShown;
        flush(flush);
    }

    public boolean wasRateAppDialogShown() {
        return rateAppDialogShown;
    }

    public void setRateAppDialogShown(boolean rateAppDialogShown, boolean flush) {
        this.rateAppDialogShown = rateAppDialogShown;
        flush(flush);
    }

    public boolean wasMobileNetworkDialogShown() {
        return mobileNetworkDialogShown;
    }

    public void setMobileNetworkDialogShown(boolean mobileNetworkDialogShown, boolean flush) {
        this.mobileNetworkDialogShown = mobileNetworkDialogShown;
        flush(flush);
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId, boolean flush) {
        this.registrationId = registrationId;
        flush(flush);
    }
}
