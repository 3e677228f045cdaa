/*
 * Holds one process-wide instance that owns every app sub-model and the native video helpers, all
 * built together on the first call to getInstance. Callers reach shared state through its public
 * fields, so every component sees the same objects.
 */
package ru.cyvavo.together.model;

import ru.cyvavo.media.video.EditVideo;
import ru.cyvavo.media.video.jni.ConvertVideoProxy;
import ru.cyvavo.media.video.jni.HLSSplitterProxy;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.manager.notify.NotificationService;

public class Model {
    private static volatile Model instance = null;
    public ConfigModel config;
    public AuthModel auth;
    public RecordModel record;
    public AlbumModel album;
    public VideoRecordingModel videoRecording;
    public ImportModel importRecords;
    public NotificationService notifications;
    public DeviceInfoModel deviceInfo;
    public StreamingModel streaming;
    public VideoPlayerModel videoPlayer;
    public EditVideo hardwareEdit;

    // Native wrapper that splits video files to HLS
    public HLSSplitterProxy streamManager;
    // Native wrapper that converts video files
    public ConvertVideoProxy convertVideoManager;

    /**
     * Double-checked locking: the volatile field plus the class lock ensure only one Model is
     * built. instance is assigned only after init has filled the new object, so another thread
     * never sees a half-built Model.
     */
    public static Model getInstance() {
        if (instance == null) {
            synchronized (Model.class) {
                if (instance == null) {
                    Model created = new Model();
                    created.init();
                    instance = created;
                }
            }
        }
        return instance;
    }

    /**
     * Constructs the sub-models one after another on the not-yet-published object; DeviceInfoModel
     * and NotificationService both need TogetherApplication to exist already.
     */
    private void init() {
        this.config = new ConfigModel();
        this.auth = new AuthModel();
        this.record = new RecordModel();
        this.album = new AlbumModel();
        this.videoRecording = new VideoRecordingModel();
        this.importRecords = new ImportModel();
        this.streamManager = new HLSSplitterProxy();
        this.convertVideoManager = new ConvertVideoProxy();
        this.deviceInfo = new DeviceInfoModel();
        // Notification service is partial application component and should not be
        // concerned with any of activities.
        this.notifications = new NotificationService(TogetherApplication.getInstance().getApplicationContext());
        this.streaming = new StreamingModel();
        this.videoPlayer = new VideoPlayerModel();
        this.hardwareEdit = new EditVideo();
    }

    /**
     * Only resets the application's download manager; no field of this model is touched.
     */
    public void reauthorize() {
        TogetherApplication.getInstance().downloadManager.reset();
    }
}
