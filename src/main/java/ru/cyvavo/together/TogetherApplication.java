/*
 * Android application object that builds the app-wide services when the process starts, finds a
 * user session in the background, and keeps network state and the upload-service binding for the
 * rest of the app. onCreate creates the shared controllers, the event bus and Gson, sets up
 * logging, analytics, the network receiver and the image loader, reads stored settings, then opens
 * the database synchronously. Once notifyDBisOpen is called, initUser runs on a CommandRunner
 * executor and either reuses the stored user or starts one authorize request (authorized, guest or
 * empty) through downloadManager. Every request reports to authCallback, which saves the result
 * into Model and calls setIsInited; that call binds TogetherUploadService and posts
 * AppInitedEvent. Later, setNetworkState switches between online and offline mode, and
 * acquireBinding and releaseBinding share the service through a reference count.
 */
package ru.cyvavo.together;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;

import com.google.common.eventbus.EventBus;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import ru.cyvavo.core.utils.log.ExceptionRegistrator;
import ru.cyvavo.core.utils.log.LogCatTarget;
import ru.cyvavo.core.utils.log.LogToFileTarget;
import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.broadcast.NetworkStateReceiver;
import ru.cyvavo.together.commands.CommandRunner;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.ChunkData;
import ru.cyvavo.together.commands.data.DownloadMP4Data;
import ru.cyvavo.together.commands.data.GroupData;
import ru.cyvavo.together.commands.data.ImportData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.JsonBasedData;
import ru.cyvavo.together.commands.data.JsonCollectionBasedData;
import ru.cyvavo.together.commands.data.PhotoData;
import ru.cyvavo.together.commands.data.PremiumData;
import ru.cyvavo.together.commands.data.PublishData;
import ru.cyvavo.together.commands.data.PurchaseData;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.commands.data.ReportData;
import ru.cyvavo.together.commands.data.TagData;
import ru.cyvavo.together.commands.data.TextData;
import ru.cyvavo.together.commands.data.UploadRecordData;
import ru.cyvavo.together.commands.data.UploadRecordDataV2;
import ru.cyvavo.together.commands.data.UploadSegmentData;
import ru.cyvavo.together.commands.record.ValidateRecordsFilenames;
import ru.cyvavo.together.download.commands.auth.AuthBaseUser;
import ru.cyvavo.together.events.app.AppInitedEvent;
import ru.cyvavo.together.events.app.NetworkConnectionChangedEvent;
import ru.cyvavo.together.manager.DataDownloadManager;
import ru.cyvavo.together.manager.GAManager;
import ru.cyvavo.together.manager.SharingController;
import ru.cyvavo.together.manager.taskcontroller.ComposeController;
import ru.cyvavo.together.manager.taskcontroller.DownloadingAlbumTasksController;
import ru.cyvavo.together.manager.taskcontroller.DownloadingTasksController;
import ru.cyvavo.together.manager.taskcontroller.UploadingTasksController;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.HelperFactory;
import ru.cyvavo.together.model.gson.ItemBaseResponse;
import ru.cyvavo.together.model.gson.album.AlbumProblemDataSerializer;
import ru.cyvavo.together.model.gson.album.AlbumProblemSerializingContent;
import ru.cyvavo.together.model.gson.album.AlbumResponse;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChanges;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChangesDeleteOnly;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChangesFull;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChangesInsertOnly;
import ru.cyvavo.together.model.gson.album.recordchanges.ChangeAtom;
import ru.cyvavo.together.model.gson.album.recordchanges.ImageChangeAtom;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChanges;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChangesAfter;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChangesBefore;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChangesBeforeWithNull;
import ru.cyvavo.together.model.gson.album.recordchanges.RecordChangeAtom;
import ru.cyvavo.together.model.gson.album.recordchanges.RecordChangeAtomWithSound;
import ru.cyvavo.together.model.gson.album.recordchanges.TextChangeAtom;
import ru.cyvavo.together.model.gson.album.recordchanges.TransitionChangeAtom;
import ru.cyvavo.together.model.gson.image.ImageResponse;
import ru.cyvavo.together.model.gson.record.RecordResponse;
import ru.cyvavo.together.model.settings.AppSettings;
import ru.cyvavo.together.model.vo.ItemToImport;
import ru.cyvavo.together.service.TogetherUploadService;
import ru.cyvavo.together.utils.FileUtils;
import ru.cyvavo.together.utils.cache.TogetherImageDownloader;

/**
 * One instance per process; getInstance returns it only after onCreate has run, and its public
 * fields are the shared app-wide services.
 */
public class TogetherApplication extends MultiDexApplication
{
    static {
        // The static initializer runs when the class loads, before any instance exists; if either
        // native library is missing, UnsatisfiedLinkError is thrown and the application class
        // cannot load.
        System.loadLibrary("hlsstreaminglib");
        System.loadLibrary("JniBitmapOperations");
    }

    /**
     * Name of the private SharedPreferences file that loadSettings gives to AppSettings.read.
     */
    protected static final String PREF_KEY = "together_preferences";
    /**
     * Initialized in initImageLoader; goOnlineMode and goOfflineMode turn its network downloads on
     * and off.
     */
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Created in onCreate; carries AppInitedEvent from setIsInited and
     * NetworkConnectionChangedEvent from the online and offline mode methods.
     */
    public EventBus eventBus;
    public GAManager ga;
    public DataDownloadManager downloadManager;
    public SharingController sharingController;
    /**
     * Built once by initGSON, so it is null until onCreate has run.
     */
    public Gson gson;
    public UploadingTasksController uploadingController;
    public DownloadingTasksController downloadingController;
    public DownloadingAlbumTasksController downloadingAlbumsController;
    public ComposeController composeController;

    /**
     * Stays false until a user path completes; goOnlineMode, goOfflineMode and setNetworkState
     * post events only while it is true.
     */
    protected Boolean isInited = false;
    protected int appVersionCode = 0;
    protected String appVersion = "";
    protected String uid;
    /**
     * Read only in initUser here: when either flag is true, a stored non-empty user is authorized
     * again instead of being reused as it is.
     */
    public boolean dbUpgraded = false;
    public boolean dbDowngraded = false;
    /**
     * True while a guest authorize request is in flight; saveTaskResultToModel uses it to store
     * auth type 1, and onParseUserSuccess uses it to enter online mode.
     */
    private Boolean pendingGuestUser = false;
    /**
     * Both stay null until the first setNetworkState call; they are unboxed in isNetworkSuiable.
     */
    private Boolean isNetworkConnected;
    private Boolean isWifi;

    /**
     * Set only by obtainEmptyUser and never reset here, so after the first empty-user request any
     * later auth failure or cancel is just logged and starts no further request.
     */
    private boolean needSetEmptyAuthType = false;
    /**
     * Holds the most recently started authorize task; saveTaskResultToModel reads the session id
     * and user id from it.
     */
    private AuthBaseUser getUserTask;
    /**
     * All three obtain methods share one callback, so the flags above tell the callbacks which
     * kind of request finished.
     */
    private AuthBaseUser.AuthCallback authCallback = new AuthBaseUser.AuthCallback() {
        /**
         * Authorize task success finished
         */
        @Override
        public void onAuthSuccess() {
        }

        @Override
        public void onAuthFail() {
            // Before any empty-user request, a failed authorized or guest request falls back to
            // the empty user; once that fallback has been started, failures only log.
            if (needSetEmptyAuthType) {
                TLog.e(this, "onAuthFail. Fail to make empty user");
            } else {
                TLog.e(this, "User obtain failed");
                obtainEmptyUser();
            }
        }

        @Override
        public void onAuthCancel() {
            if (needSetEmptyAuthType) {
                TLog.e(this, "onAuthCancel. Fail to make empty user");
            } else {
                TLog.e(this, "User obtain canceled");
                obtainEmptyUser();
            }
        }

        @Override
        public void onParseUserSuccess() {
            TLog.d(this, "User has been successfully parsed");
            // The model is updated before setIsInited so that AppInitedEvent subscribers already
            // see the new session and user id.
            saveTaskResultToModel();
            if (!isInited) {
                setIsInited(true);
            }
            // A guest result clears the pending flag and enters online mode; isInited is already
            // true here, so the network event is posted.
            if (pendingGuestUser) {
                updateWithObtainedGuestUser();
            }
        }

        @Override
        public void onParseUserFault() {
            TLog.e(this, "Can't get user instance. So application must die!");
        }
    };

    /**
     * isBound is set in onServiceConnected and cleared on disconnect or unbind; refCount counts
     * holders of the service, and the binding itself counts as the first one.
     */
    private boolean isBound = false;
    private final AtomicInteger refCount = new AtomicInteger();
    private TogetherUploadService mService;

    protected static TogetherApplication instance;

    /**
     * Returns null if called before onCreate has assigned the instance.
     */
    public static TogetherApplication getInstance() {
        return instance;
    }

    public TogetherApplication() {
        super();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        TLog.d(this, "Application low memory!");
        // Only the in-memory bitmap cache is dropped; the disk cache stays.
        imageLoader.clearMemoryCache();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that the init steps below, such as HelperFactory.setHelper(instance),
        // can already use this instance.
        instance = this;
        eventBus = new EventBus();
        downloadManager = new DataDownloadManager();
        sharingController = new SharingController();
        uploadingController = new UploadingTasksController();
        downloadingController = new DownloadingTasksController();
        downloadingAlbumsController = new DownloadingAlbumTasksController();
        composeController = new ComposeController();

        // Logging starts before the other steps so their messages reach both the logcat target and
        // the per-launch file.
        initLog();
        initGSON();
        HelperFactory.setHelper(instance);
        initGA();
        registerNetworkStateChange();
        initImageLoader();

        TLog.d(this, "base INIT inTogetherApplication is complete");

        // Settings have to be loaded before initUser runs, because it decides through
        // AppSettings.userAvailable and copies the stored values.
        loadSettings();

        // Opens the database on the main thread; user setup starts only later, from
        // notifyDBisOpen.
        continueDBdependentInitialization();
    }

    /**
     * Each RuntimeTypeAdapterFactory writes a type label field holding the class simple name,
     * which is the default when no label is given, and uses it to rebuild the concrete subclass.
     * Renaming a registered class therefore changes its label and stored JSON no longer matches.
     * serializeNulls makes null fields appear as JSON nulls instead of being dropped.
     */
    private void initGSON() {
        final GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        // Every InternalData subclass that gets serialized must be listed here: Gson rejects an
        // unregistered subtype when writing, and rejects an unknown label when reading. The base
        // class is registered too, so plain InternalData objects round-trip.
        final RuntimeTypeAdapterFactory<InternalData> keepDataAdapter = RuntimeTypeAdapterFactory
                .of(InternalData.class)
                .registerSubtype(InternalData.class)
                .registerSubtype(AlbumData.class)
                .registerSubtype(ChunkData.class)
                .registerSubtype(GroupData.class)
                .registerSubtype(ImportData.class)
                .registerSubtype(JsonBasedData.class)
                .registerSubtype(JsonCollectionBasedData.class)
                .registerSubtype(PublishData.class)
                .registerSubtype(RecordData.class)
                .registerSubtype(ReportData.class)
                .registerSubtype(TagData.class)
                .registerSubtype(UploadRecordData.class)
                .registerSubtype(PhotoData.class)
                .registerSubtype(DownloadMP4Data.class)
                .registerSubtype(UploadSegmentData.class)
                .registerSubtype(UploadRecordDataV2.class)
                .registerSubtype(PurchaseData.class)
                .registerSubtype(PremiumData.class)
                .registerSubtype(TextData.class);
        final RuntimeTypeAdapterFactory<ItemsChanges> changesAdapter = RuntimeTypeAdapterFactory
                .of(ItemsChanges.class)
                .registerSubtype(ItemsChanges.class)
                .registerSubtype(ItemsChangesAfter.class)
                .registerSubtype(ItemsChangesBefore.class)
                .registerSubtype(ItemsChangesBeforeWithNull.class);
        final RuntimeTypeAdapterFactory<ChangeAtom> atomAdapter = RuntimeTypeAdapterFactory
                .of(ChangeAtom.class).registerSubtype(ChangeAtom.class)
                .registerSubtype(ImageChangeAtom.class)
                .registerSubtype(RecordChangeAtom.class)
                .registerSubtype(RecordChangeAtomWithSound.class)
                .registerSubtype(TextChangeAtom.class);
        final RuntimeTypeAdapterFactory<AlbumRecordChanges> albumChangesAdapter = RuntimeTypeAdapterFactory
                .of(AlbumRecordChanges.class)
                .registerSubtype(AlbumRecordChanges.class)
                .registerSubtype(AlbumRecordChangesDeleteOnly.class)
                .registerSubtype(AlbumRecordChangesInsertOnly.class)
                .registerSubtype(AlbumRecordChangesFull.class);
        final RuntimeTypeAdapterFactory<ItemBaseResponse> albumItemsResponseAdapter = RuntimeTypeAdapterFactory
                .of(ItemBaseResponse.class)
                .registerSubtype(ItemBaseResponse.class)
                .registerSubtype(RecordResponse.class)
                .registerSubtype(ImageResponse.class)
                .registerSubtype(ShortAlbumResponse.class)
                .registerSubtype(AlbumResponse.class);
        // These single-class factories register only the base type; their JSON still carries the
        // type label, and reading fails when the label is missing.
        final RuntimeTypeAdapterFactory<ItemToImport> importItem = RuntimeTypeAdapterFactory
                .of(ItemToImport.class)
                .registerSubtype(ItemToImport.class);
        final RuntimeTypeAdapterFactory<TransitionChangeAtom> transitionItem = RuntimeTypeAdapterFactory
                .of(TransitionChangeAtom.class)
                .registerSubtype(TransitionChangeAtom.class);
        // AlbumProblemSerializingContent is written by a hand-made serializer bound to that exact
        // class, not through a factory.
        builder.registerTypeAdapter(AlbumProblemSerializingContent.class, new AlbumProblemDataSerializer());
        builder.registerTypeAdapterFactory(importItem);
        builder.registerTypeAdapterFactory(albumItemsResponseAdapter);
        builder.registerTypeAdapterFactory(albumChangesAdapter);
        builder.registerTypeAdapterFactory(atomAdapter);
        builder.registerTypeAdapterFactory(changesAdapter);
        builder.registerTypeAdapterFactory(keepDataAdapter);
        builder.registerTypeAdapterFactory(transitionItem);
        // Gson instances are thread-safe, so this one object is shared by every caller.
        gson = builder.create();

    }

    /**
     * getReadableDatabase opens, creates or upgrades the database synchronously on the calling
     * thread, which is the main thread when called from onCreate.
     */
    public void continueDBdependentInitialization() {
        TLog.d(this, "Provoking DB to open");
        HelperFactory.getHelper().getReadableDatabase();
        TLog.d(this, "DB is free, ready to use ");
    }

    /**
     * Moves user setup onto CommandRunner's other-purposes executor, so initUser and the authorize
     * requests it starts run off the calling thread.
     */
    public void notifyDBisOpen() {
        TLog.d(this, "DB is Open. Continue Initialization");

        // Continue initialization outside the DB initialization thread, on the existing executor
        Runnable postDBOpenRunnable = new Runnable() {
            @Override
            public void run() {
                initUser();
            }
        };

        CommandRunner.getInstance().getOtherPurposesExecutor().execute(postDBOpenRunnable);

    }

    private void initLog() {
        // The temp subfolder under the log folder is deleted on each start, while earlier log
        // files are kept for pruning below.
        String logDir = FileUtils.getFullFilenamePath("logs/");
        FileUtils.makeDirectoryIfNotExist(logDir);
        FileUtils.deleteDirectory(logDir + "temp/", false);

        TLog.addTarget(new LogCatTarget("TOGETHER"));
        // One log file per launch, named with a date-time prefix; its path and folder are stored
        // in Model.config.
        String logFile = logDir + FileUtils.getDateTimeFilenamePrefix() + ".log";
        TLog.addTarget(new LogToFileTarget(logFile));
        TLog.d("\n" + Model.getInstance().deviceInfo.getInfoString());

        Model.getInstance().config.logFile = logFile;
        Model.getInstance().config.logDir = logDir;

        // Pruning runs only in non-debug builds. Files are sorted oldest first, and every index
        // below length minus 5 is deleted: with 8 files, indexes 0 to 2 go and the newest 5 stay.
        if (!Model.getInstance().deviceInfo.isDebugMode) {
            File dir = new File(logDir);
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        long first = f1.lastModified();
                        long second = f2.lastModified();
                        // An explicit three-way comparison avoids the overflow that casting the
                        // long difference of two timestamps to int could cause.
                        return first > second ? 1 : (first < second ? -1 : 0);
                    }
                });
                // Keep only the 5 newest log files
                for (int i = 0; i < files.length; i++) {
                    if (i < files.length - 5) {
                        FileUtils.deleteFile(files[i].getAbsolutePath(), false);
                    }
                }
            }
        }

        // Registered after the log targets exist, so recorded exceptions can reach them.
        ExceptionRegistrator.register(getApplicationContext());
    }

    /**
     * Loader threads run at priority NORM_PRIORITY minus 2, which is 3. The memory LRU cache holds
     * 10*1024*1024 = 10485760 bytes and keeps only one decoded size per image. Images are decoded
     * for memory at up to 288x208, written to disk at up to 600x400, and stored under MD5 file
     * names.
     */
    private void initImageLoader() {
        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(10*1024*1024))
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .imageDownloader(new TogetherImageDownloader(getApplicationContext()))
                .memoryCacheExtraOptions(288, 208)
                .diskCacheExtraOptions(600, 400, null)
                .build();
        imageLoader.init(config);
    }

    private void initGA() {
        // Analytics is given the device debug flag from Model.
        ga = new GAManager(getApplicationContext(), Model.getInstance().deviceInfo.isDebugMode);
    }

    /**
     * ANDROID_ID becomes the uid before settings are read, and it is later sent as the device id
     * with guest and authorized requests.
     */
    public void loadSettings() {
        TLog.d(this, "loadSettings");
        AppSettings settingsWorker = AppSettings.getInstance();
        SharedPreferences pref = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        settingsWorker.uid = uid;
        settingsWorker.read(pref);
    }

    /**
     * Example: a stored empty user on a suitable network starts a guest request; a stored real
     * user after a DB upgrade with no suitable network falls back to the empty user; a stored real
     * user with no DB change finishes init at once without any request.
     */
    private void initUser() {
        TLog.d(this, "initUser");

        AppSettings settingsWorker = AppSettings.getInstance();
        /**
         * Here is a logic for obtaining User instance in different cases. We need to chech network connection,
         * AuthType etc. And we need to perform tasks for obtaining user.
         */
        Boolean userAvailable = settingsWorker.userAvailable();
        TLog.d(this, "User is available: " + userAvailable);
        if (userAvailable) {
            // ==========================
            // #1 User available. Read the stored settings
            // ==========================
            TLog.d(this, "User available. All settings is OK.");
            // Paste found user settings to model
            saveSettingsToModel();
            TLog.d(this, "User is empty: " + Model.getInstance().auth.isEmptyUser());
            if (Model.getInstance().auth.isEmptyUser() && isNetworkSuiable()) {
                pendingGuestUser = true;
                obtainGuestUser();
            } else if (dbUpgraded || dbDowngraded) {
                if (isNetworkSuiable()) {
                    obtainAuthorizedUser();
                } else {
                    obtainEmptyUser();
                }
            } else {
                // The only branch that completes init without an authorize request; Model was
                // already filled from the stored settings.
                setIsInited(true);
            }
        } else {
            // ==========================
            // #2 User is empty.
            // ==========================
            if (isNetworkSuiable()) {
                pendingGuestUser = true;
                obtainGuestUser();
            } else {
                obtainEmptyUser();
            }
        }
    }

    private void obtainAuthorizedUser() {
        TLog.d(this, "Obtain authorized user...");
        // Auth type 0 is taken as no restorable session, and an empty user is made instead.
        if (Model.getInstance().auth.getAuthType() == 0) {
            TLog.e(this, "Wrong auth type stored! Can't restore authorised session.");
            obtainEmptyUser();
        } else {
            // Restores the session with the stored auth type, the device uid and the stored
            // session id; the result arrives in authCallback.
            getUserTask = downloadManager.authorize(
                    Model.getInstance().auth.getAuthType(), authCallback,
                    AppSettings.getInstance().uid,
                    Model.getInstance().auth.getSessionId());
        }
    }

    private void obtainGuestUser() {
        TLog.d(this, "Obtain guest user...");
        // The guest request passes type 1 and the device uid with no session;
        // saveTaskResultToModel stores type 1 afterwards because pendingGuestUser is still true.
        getUserTask = downloadManager.authorize(
                1, authCallback, AppSettings.getInstance().uid);
    }

    private void obtainEmptyUser() {
        TLog.d(this, "Make Empty User");
        // The flag is set before the request starts, so a failure of this request cannot start
        // another empty-user request.
        needSetEmptyAuthType = true;
        getUserTask = downloadManager.authorize(
                5, authCallback, "emptyId", "emptySession");
    }

    /**
     * pendingGuestUser is checked before needSetEmptyAuthType; when neither is set, as after an
     * authorized restore, the auth type copied from settings stays.
     */
    protected void saveTaskResultToModel() {
        TLog.d(this, "Save current user to model");
        Model model = Model.getInstance();
        model.auth.setSessionId(getUserTask.getSessionId());
        model.auth.setUserRemoteId(getUserTask.getUserId());
        if (pendingGuestUser) {
            model.auth.setAuthType(1);
        } else if (needSetEmptyAuthType) {
            model.auth.setAuthType(5);
        }
    }

    /**
     * Every setter here gets false as its second argument, unlike onServiceConnected, which passes
     * true when it persists a flag.
     */
    protected void saveSettingsToModel() {
        Model model = Model.getInstance();
        AppSettings settings = AppSettings.getInstance();
        model.auth.setSessionId(settings.getSessoinId(), false);
        model.auth.setUserRemoteId(settings.getUserId(), false);
        model.auth.setAuthType(settings.getAuthType(), false);
        model.auth.setTwitterToken(settings.getTwitterToken(), false);
        model.auth.setTwitterSecret(settings.getTwitterSecret(), false);
        model.videoRecording.setQualityProfile(settings.getQualityProfile(), false);
        model.record.setlastRefreshDelete(settings.getLastDeleteTimestamp(), false);
        model.record.setUsingGooglePlayServices(settings.getUsingGPlayServices(), false);
        model.importRecords.setLastTimeImportAsked(settings.getLastTimeAskedToImport(), false);
        model.config.setSavePolicy(settings.getSaveToLibraryMode(), false);
        model.config.setUseCellular(settings.getUseCellular(), false);
        model.config.setBadFilenamesValidated(settings.getBadFilenamesValidated(), false);
        model.config.setTutorialShown(settings.tutorialOnceShown(), false);
        model.config.setAlbumCardTutorialshown(settings.albumCardTutorialShown(), false);
        model.config.setLastAppVersion(settings.getLastAppVersion(), false);
        model.config.setNeedNotifyCloudExceed(settings.isNeedShowCloudExceed(), false);
        model.album.setLastBordersEtag(settings.getLastBordersEtag(), false);
        model.record.setLastStickersEtag(settings.getLastStickersEtag(), false);
        model.config.setDrawerOnceShown(settings.getDrawerOnceShown(), false);
        model.config.setRateAppDialogShown(settings.getRateAppDialogWasShown(), false);
        model.config.setMobileNetworkDialogShown(settings.wasMobileNetworkDialogShown(), false);
        model.config.setRegistrationId( settings.getRegistrationId(), false );
    }

    /**
     * Acts only when the value changes; switching to true binds the upload service and then posts
     * AppInitedEvent. Guava EventBus delivers on the posting thread, so subscribers run on
     * whichever thread reaches this call.
     */
    protected void setIsInited(Boolean isNowInited) {
        if(isNowInited != isInited) {
            isInited = isNowInited;
            if (isNowInited) {
                bindTgthrService();
                TLog.d(this, "Post AppInited Event");

                eventBus.post(new AppInitedEvent());
            }
        }
    }

    public Boolean getIsInited() {
        return isInited;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Reads the current state once before registering, so a value is in place before the first
     * connectivity broadcast arrives.
     */
    protected void registerNetworkStateChange() {
        NetworkStateReceiver receiver = new NetworkStateReceiver();
        receiver.updateNetworkState(getApplicationContext());
        try {
            IntentFilter intent = new IntentFilter(
	                    "android.net.conn.CONNECTIVITY_CHANGE");
            getApplicationContext().registerReceiver(receiver, intent);
        } catch (Error e) {
            TLog.e(this, "Error to register receiver: " + e.getMessage());
        }
    }

    /**
     * Returns early when both values are unchanged. Before init, it only records them for
     * initUser. Example: Wi-Fi lost while mobile data stays up, with cellular use off: connected
     * is still true, so goOnlineMode posts the event and blocks image downloads because the
     * network is not suitable.
     */
    public void setNetworkState(Boolean isNetworkConnected, Boolean isWifi) {

        TLog.d(this, "setNetworkState: " + isNetworkConnected + ", " + isWifi);
        if (this.isNetworkConnected == isNetworkConnected
                && this.isWifi == isWifi)
            return;

        this.isNetworkConnected = isNetworkConnected;
        this.isWifi = isWifi;

        if (isInited) {
            if (isNetworkConnected) {
                TLog.d(this, "Try to get in online mode...");
                if (Model.getInstance().auth.isEmptyUser()) {
                    TLog.d(this, "Current user is empty. Pending Guest");
                    pendingGuestUser = true;
                    obtainGuestUser();
                } else {
                    goOnlineMode();
                }
            } else {
                // Clearing the flag means a guest result that arrives later skips
                // updateWithObtainedGuestUser and the guest auth type.
                if (pendingGuestUser) {
                    pendingGuestUser = false;
                }
                goOfflineMode();
            }

            if (!pendingGuestUser) {
                // We can setup network state only if we does not start obtain guest
                // otherwise we must wait.
                TLog.d(this, "Post network state update");
            }
        }
    }

    /**
     * Runs after a guest parse succeeds, ending the pending state and moving to online mode.
     */
    protected void updateWithObtainedGuestUser() {
        TLog.d(this, "updateWithGuestUser");
        pendingGuestUser = false;
        goOnlineMode();
    }

    protected void goOnlineMode() {
        TLog.d(this, "goOnlineMode");
        if (isInited) {
            // Do what we need for online
            // Post AppEvent
            eventBus.post(
                    new NetworkConnectionChangedEvent(isNetworkConnected, isWifi));
        }
        // Image downloads are allowed only on a suitable network; on mobile data with cellular use
        // off, images come only from the caches.
        imageLoader.denyNetworkDownloads(!isNetworkSuiable());

    }

    protected void goOfflineMode() {
        TLog.d(this, "goOfflineMode");
        if (isInited) {
            // Do what we need for offline
            // Post AppEvent
            eventBus.post(
                    new NetworkConnectionChangedEvent(isNetworkConnected, isWifi));
        }
        // Offline mode always blocks network image loading, whatever the cellular setting.
        imageLoader.denyNetworkDownloads(true);
    }

    /**
     * Example: connected true, Wi-Fi false and useCellular false gives false; with useCellular
     * true it gives true.
     */
    public boolean isNetworkSuiable() {
        return isNetworkConnected && (isWifi || Model.getInstance().config.isUseCellular());
    }

    public Boolean getIsNetworkConnected() {
        return isNetworkConnected;
    }

    public Boolean getIsNetworkWifi() {
        return isWifi;
    }

    public boolean getBound() {
        return isBound;
    }

    /**
     * When the service is not bound yet, this starts a bind, does not count a reference and
     * returns null, so the caller must handle null and ask again later. Each non-null result
     * counts one reference and should be matched by one releaseBinding.
     */
    public TogetherUploadService acquireBinding() {
        TogetherUploadService service = null;
        if (!isBound) {
            TLog.e(this, "Service isn't bound yet" );
            bindTgthrService();
        } else {
            refCount.incrementAndGet();
            TLog.d(this, "Service connections ", refCount.get());
            service = mService;
        }
        return service;
    }

    /**
     * The count never drops below zero; at zero the service is unbound. Example: the connection
     * sets 1, one acquire makes 2, two releases reach 0 and unbind.
     */
    public void releaseBinding() {
        if(refCount.get() != 0) {
            refCount.decrementAndGet();
        }

        TLog.d(this, "Service connections ", refCount.get());

        if(refCount.get() == 0) {
            unbindTgthrService();
        }
    }


    /**
     * The connection callbacks arrive asynchronously on the main thread after bindService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; mService and refCount keep their values.
            isBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // A binder of any other type is ignored, leaving isBound false.
            if (service instanceof  TogetherUploadService.LocalBinder) {
                TogetherUploadService.LocalBinder binder = (TogetherUploadService.LocalBinder) service;
                mService = binder.getService();
                // When nobody holds a reference yet, the binding itself becomes the first one, so
                // a later releaseBinding can bring the count to zero.
                if(refCount.get() == 0) {
                    refCount.incrementAndGet();
                }
                isBound = true;

                if ( !Model.getInstance().config.isBadFilenamesValidated() ) {
                    CommandRunner.getInstance().getOtherPurposesExecutor()
                            .execute( new ValidateRecordsFilenames( getApplicationContext().getContentResolver() ) );
                    // Persist the flag so that the validation runs only once.
                    Model.getInstance().config.setBadFilenamesValidated( true, true );
                }
            }
        }
    };

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; isBound changes only when
     * onServiceConnected runs.
     */
    private void bindTgthrService() {
        if (mConnection != null && !isBound) {
            TLog.d(this, "Bind Together Service");
            Intent intent = new Intent(this, TogetherUploadService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindTgthrService() {
        if (mConnection != null && isBound) {
            TLog.d(this, "Unbind Together Service");
            unbindService(mConnection);
            // The flag is cleared here because Android does not call onServiceDisconnected after
            // an unbind made by the client.
            isBound = false;
        }
    }

    /**
     * Fills in the default locale when the configuration has none, changing the returned
     * Configuration object in place.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration conf = res.getConfiguration();
        if(conf.locale == null){
            conf.locale = Locale.getDefault();
        }
        return res;
    }
}
