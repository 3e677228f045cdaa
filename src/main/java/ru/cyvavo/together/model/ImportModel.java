package ru.cyvavo.together.model;

import android.util.SparseArray;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.model.settings.AppSettings;
import ru.cyvavo.together.model.vo.ItemToImport;

/**
 * Keeps information about video files that will be imported to the Server as User records
 */
public class ImportModel {

    /**
     * Flag that indicates whether the import process is running currently.
     */
    private boolean importProcess;

    /**
     * Persisted only through setLastTimeImportAsked with flush set. The getter just returns the
     * in-memory value.
     */
    private long lastTimeImportAsked;

    /**
     * Last time when record was cut during import.
     */
    public long lastTimeRecordCut;

    /**
     * Collection of videos that User selected for importing manually.
     * Key is content id of video in storage; Value -- import item itself.
     */
    public SparseArray<ItemToImport> manuallySelectedVideos;

    /**
     * Collection of photos that were selected automatically.
     * Key is content id in storage; Value -- import item itself.
     */
    public SparseArray<ItemToImport> autoSelectedPhotos;

    /**
     * Collection of videos that were selected automatically.
     * Key is content id of video in storage; Value -- import item itself.
     */
    public SparseArray<ItemToImport> autoSelectedVideos;

    public final int minSizeOfVideoToImport = 100000;

    /**
     * Get import item by video id, create it if there is no such item
     * @param videoId identifier of an item (content id in storage)
     * @return import video object from global collection with importing videos
     */
    public ItemToImport getImportItemById(Integer videoId) {
        // create collection if it is null
        if (manuallySelectedVideos == null)
            manuallySelectedVideos = new SparseArray<>();

        // create item is there is no such one
        if (manuallySelectedVideos.indexOfKey(videoId) < 0) {
            // A new item carries only its contentId; every other field keeps its default. videoId
            // is unboxed for the SparseArray, so a null id throws NullPointerException.
            ItemToImport civ = new ItemToImport();
            civ.contentId = videoId;
            manuallySelectedVideos.put(videoId, civ);
        }

        // return item
        return manuallySelectedVideos.get(videoId);
    }

    /**
     * Drops the collection to null rather than keeping an empty one. getImportItemById recreates
     * it on demand, and getUserSelectedAlreadyImportedVideo treats null as empty.
     */
    private void clean() {
        if (manuallySelectedVideos != null) {
            manuallySelectedVideos.clear();
            manuallySelectedVideos = null;
        }
    }

    /**
     * We call this method to notify that the import process
     * just started its work.
     */
    public void setStartImportProcess() {
        TLog.d(this, "START import process");
        importProcess = true;
    }

    /**
     * We call this method to notify that the import process
     * just stopped its work.
     */
    public void setStopImportProcess() {
        TLog.d(this, "STOP import process");
        importProcess = false;
        // Stopping an import discards all manual selections, so the next run starts with none.
        clean();
    }

    /**
     * @return {@code true} if user's videos are imported at the moment
     */
    public boolean isImportRunning() {
        return importProcess;
    }

    public long getLastTimeImportAsked() {
        return lastTimeImportAsked;
    }

    public void setLastTimeImportAsked (long i, boolean flush) {
        lastTimeImportAsked = i;

        // flush saves the whole AppSettings. Without it, the new value exists only in memory until
        // something else saves.
        if (flush) {
            AppSettings settings = AppSettings.getInstance();
            settings.save();
        }
    }

    /** Returns user selected videos that were already imported */
    public final SparseArray<ItemToImport> getUserSelectedAlreadyImportedVideo() {
        // Always returns a fresh array, never null. Adding or removing entries does not touch
        // manuallySelectedVideos, but the items themselves are shared.
        SparseArray<ItemToImport> alreadyImportedVideo = new SparseArray<>();

        if (manuallySelectedVideos == null)
            return alreadyImportedVideo;

        ItemToImport civ;
        for (int i = 0; i < manuallySelectedVideos.size(); i++) {
            civ = manuallySelectedVideos.valueAt(i);

            // Keys are kept as in the source, so a caller can match results back to content ids.
            if (civ.thumbnailInitialState == -1 &&
                    civ.thumbnailSelection == 1)
                alreadyImportedVideo.put(manuallySelectedVideos.keyAt(i), civ);
        }

        return alreadyImportedVideo;
    }
}
