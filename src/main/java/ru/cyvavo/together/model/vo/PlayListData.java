/*
 * Keeps an ordered list of playlist items and builds timing tables from it: duration in seconds,
 * rounded percent share, start percent and start second for each item. setItems seeds the
 * durations from each item's own duration and rebuilds the other tables, while
 * correctRecordDuration overrides one item's duration (given in milliseconds) and rebuilds them
 * again. The index-based getters read these tables and return 0 for an out-of-range index or an
 * unknown item. The album ContentValues drives the soundtrack checks and the building of one
 * whole-album item, which also records whether the album's local path was a downloaded one.
 */
package ru.cyvavo.together.model.vo;

import android.content.ContentValues;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.utils.ConvertDataUtil;
import ru.cyvavo.together.utils.FileUtils;

public class PlayListData {
    /**
     * PlayListItem does not override equals or hashCode, so every map below keys items by
     * identity, not by field values.
     */
    private ArrayList<PlayListItem> items;
    public String soundTrack = null;
    public int playedItemNumber = 0;
    public float totalDuration;

    //Map with item and time in seconds
    private Map<PlayListItem, Float> itemTotalsMap;
    /**
     * Holds each item's share of totalDuration, rounded to a whole percent, so the shares may not
     * add up to exactly 100.
     */
    private Map<PlayListItem, Integer> itemPercentsMap;
    private Map<PlayListItem, Float> itemStartPercentMap;
    /**
     * Holds the cumulative start time in whole seconds, truncated because it is accumulated in an
     * int.
     */
    private Map<PlayListItem, Integer> itemStartSecondsMap;

    public ContentValues album;

    public PlayListData() {
        itemTotalsMap = new HashMap<PlayListItem, Float>();
        itemPercentsMap = new HashMap<PlayListItem, Integer>();
        itemStartPercentMap = new HashMap<PlayListItem, Float>();
        itemStartSecondsMap = new HashMap<PlayListItem, Integer>();
        items = new ArrayList<PlayListItem>();
    }

    public ArrayList<PlayListItem> getItems() {
        return items;
    }

    /**
     * Reseeding from item.duration drops any earlier correctRecordDuration overrides for the
     * previous list.
     */
    public void setItems(ArrayList<PlayListItem> items) {
        this.items = items;
        calculateTotalTime();
        recalculate();
    }

    /**
     * The total must be rebuilt first, because both percent passes divide by totalDuration.
     */
    private void recalculate() {
        recalculateTotalTime();
        calculatePercents();
        calculateStartPercents();
    }

    private void calculateTotalTime() {
        synchronized (itemTotalsMap) {
            totalDuration = 0;
            itemTotalsMap.clear();
            // On a null or empty list, totalDuration stays 0 and every table stays empty.
            if (items == null || items.size() == 0) return;
            for (PlayListItem item : items) {
                itemTotalsMap.put(item, item.duration);
                totalDuration += item.duration;
            }
            TLog.d(this, "Total playlist time : ", totalDuration);
        }
    }

    /**
     * Unlike calculateTotalTime, this keeps the map and prefers its stored, possibly corrected,
     * value over item.duration; on an empty list it returns without touching totalDuration.
     */
    private void recalculateTotalTime() {
        synchronized (itemTotalsMap) {
            float tempTotalDuration = 0;
            if (items == null || items.size() == 0) return;
            for (PlayListItem item : items) {
                float duration = item.duration;
                if (itemTotalsMap != null && itemTotalsMap.containsKey(item)) {
                    duration = itemTotalsMap.get(item);
                }
                tempTotalDuration += duration;
            }
            if (totalDuration != tempTotalDuration) totalDuration = tempTotalDuration;
            TLog.d(this, "Total playlist time : ", totalDuration);
        }
    }

    private void calculatePercents() {
        synchronized (itemPercentsMap) {
            itemPercentsMap.clear();
            if (items == null || items.size() == 0) return;
            for (PlayListItem item : items) {
                float duration = item.duration;
                if (itemTotalsMap != null && itemTotalsMap.containsKey(item)) {
                    duration = itemTotalsMap.get(item);
                }

                // Durations 3, 3 and 4 give 30, 30 and 40. Three equal items give 33 each, summing
                // to 99. If every duration is 0, 0/0 is NaN, and Math.round(NaN) is 0.
                int percent = Math.round(duration / totalDuration * 100);
                itemPercentsMap.put(item, percent);
            }
        }
    }

    private void calculateStartPercents() {
        synchronized (itemStartPercentMap) {
            itemStartPercentMap.clear();
            if (items == null || items.size() == 0) return;
            float totalPercents = 0;
            int startDuration = 0;
            for (int i = 0; i < items.size(); i++) {
                PlayListItem item = items.get(i);
                float duration = item.duration;
                if (itemTotalsMap != null && itemTotalsMap.containsKey(item)) {
                    duration = itemTotalsMap.get(item);
                }

                // The start is recorded before the item's own share is added, and it is left
                // unrounded. Durations 3, 3 and 4 give starts of 0, 30 and 60.
                itemStartPercentMap.put(items.get(i), totalPercents);
                totalPercents += duration / totalDuration * 100;

                itemStartSecondsMap.put(items.get(i), startDuration);
                // int += float truncates after each step: durations 1.5, 1.5 and 1.5 give starts
                // of 0, 1 and 2 seconds.
                startDuration += duration;
            }
        }
    }

    /**
     * Unboxing a missing entry throws, so record must belong to the list last passed through
     * setItems.
     */
    public float getStartPercentForItem(PlayListItem record) {
        return itemStartPercentMap.get(record);
    }

    public int getPercentForItem(PlayListItem record) {
        return itemPercentsMap.get(record);
    }

    /**
     * Walks the rounded percents cumulatively and returns the first item whose running sum passes
     * percent; a sum that lands exactly on percent selects the next item. With 30, 30 and 40,
     * percent 30 gives 1, 45 gives 1 and 100 gives 2. A value above 100 gives -1.
     */
    public int getItemNumberForPercent(int percent) {
        if (items == null || items.size() == 0) return -1;
        int totalPercents = 0;
        for (int i = 0; i < items.size(); i++) {
            totalPercents += getPercentForItem(items.get(i));
            if (totalPercents > percent) {
                return i;
            } else if (totalPercents == percent) {
                return i == items.size() - 1 ? i : i + 1;
            }
        }

        // Covers rounding that leaves the sum below 100: with 33, 33 and 33, the loop never
        // reaches 100, so this returns the last item.
        if (percent == 100) {
            return items.size() - 1;
        }

        return -1;
    }

    public float getStartPercentForRecord(int recordNum) {
        float startPercent = 0;
        // An empty list or an index past the end yields 0 instead of a lookup.
        if (items == null || items.isEmpty() || items.size() <= recordNum) return startPercent;

        PlayListItem item = items.get(recordNum);
        if (item != null && itemStartPercentMap != null && itemStartPercentMap.containsKey(item)) {
            startPercent = itemStartPercentMap.get(item);
        }

        return startPercent;
    }

    public int getPercentForRecord(int recordNum) {
        int percent = 0;
        if (items == null || items.isEmpty() || items.size() <= recordNum) return percent;

        PlayListItem item = items.get(recordNum);
        if (item != null && itemPercentsMap != null && itemPercentsMap.containsKey(item)) {
            percent = itemPercentsMap.get(item);
        }
        return percent;
    }

    public int getStartTimeForRecord(int num) {
        int startTime = 0;
        if (items == null || items.isEmpty() || items.size() <= num) return startTime;
        PlayListItem item = items.get(num);
        if (item != null && itemStartSecondsMap != null && itemStartSecondsMap.containsKey(item)) {
            startTime = itemStartSecondsMap.get(item);
        }
        return startTime;
    }

    /**
     * The table stores seconds, but this returns milliseconds: 2.5 gives 2500.
     */
    public float getDurationForRecord(int num) {
        float duration = 0;
        if (items == null || items.isEmpty() || items.size() <= num) return duration;
        PlayListItem item = items.get(num);
        if (item != null && itemTotalsMap != null && itemTotalsMap.containsKey(item)) {
            duration = itemTotalsMap.get(item) * 1000.0F;
        }
        return duration;
    }

    /**
     * duration is in milliseconds and is compared with the stored seconds times 1000. When they
     * differ, the value is stored as seconds, so 2500 becomes 2.5. recalculate then keeps this
     * override, because recalculateTotalTime reads the map rather than item.duration.
     */
    public void correctRecordDuration(int num, int duration) {
        if (items == null || items.isEmpty() || items.size() <= num) return;
        PlayListItem item = items.get(num);
        if (item != null && itemTotalsMap != null && itemTotalsMap.containsKey(item)) {
            float dur = itemTotalsMap.get(item) * 1000.0F;
            if (duration != dur) {
                synchronized (itemTotalsMap) {
                    itemTotalsMap.put(item, duration / 1000.0F);
                }
                recalculate();
            }

        }
    }

    /**
     * True only when the album has a non-empty localSoundPath and FileUtils reports that the file
     * exists; otherwise it logs the remote URL.
     */
    public Boolean isSoundtrackLocalAvailable ()
    {
        Boolean isAvailable = false;

        if (album != null) {
            String localPath = album.getAsString("localSoundPath");
            if (localPath != null && !localPath.isEmpty()) {
                isAvailable = FileUtils.checkFileExist(localPath);
            }
        }

        TLog.d(this, isAvailable ? "Local Soundtrack" : "Remote Soundtrack " + (album == null ? "album null" : album.getAsString("soundtrackUrl")));

        return isAvailable;
    }

    /**
     * Only checks that soundtrackUrl is non-empty; it does not contact the server.
     */
    public Boolean isSoundtrackRemoteAvailable ()
    {
        Boolean isAvailable = false;

        if (album != null) {
            String remoteSoundUrl = album.getAsString("soundtrackUrl");

            if (remoteSoundUrl != null && !remoteSoundUrl.isEmpty()) {
                isAvailable = true;
            }
        }

        return isAvailable;
    }

    /**
     * Written only as a side effect of getWholeAlbumItem, so both readers below return false until
     * that method or isAlbumLocalPathAvailable has run.
     */
    private boolean albumLocalPathIsDownloadedOne = false;
    /**
     * album must be non-null, because it is dereferenced directly. The remote path is serverURL +
     * "video/" + mongoId + ".m3u8", the duration is the current totalDuration, and a missing
     * status becomes 0.
     */
    public PlayListItem getWholeAlbumItem ()
    {
        ConvertDataUtil.AlbumLocalPath lp = ConvertDataUtil.findAlbumLocalPath(album);
        albumLocalPathIsDownloadedOne = lp.isDownloadedOne;
        PlayListItem item = new PlayListItem(null, lp.path, ru.cyvavo.together.model.Model.getInstance().config.serverURL + "video/"+album.getAsString("mongoId")+".m3u8", null, null,
                totalDuration, album.getAsInteger("_id"), album.getAsString("mongoId"),
                album.getAsString("title"), false, album.get("status") == null ? 0 : album.getAsInteger("status"));

        return item;
    }

    /**
     * Goes through getWholeAlbumItem, so calling this also updates albumLocalPathIsDownloadedOne.
     */
    public boolean isAlbumLocalPathAvailable ()
    {
        boolean isAvailable = false;

        if (album != null) {
            PlayListData.PlayListItem item = getWholeAlbumItem();
            if (item != null) {
                String localPath = item.localPath;
                if (localPath != null && !localPath.isEmpty()) {
                    isAvailable = FileUtils.checkFileExist(localPath);
                }
            }
        }

        return isAvailable;
    }

    /**
     * Starts true and becomes false at the first photo or record item whose local file is missing;
     * items with other or null content types are skipped, and a null list counts as available.
     */
    public boolean checkAllLocalUrlsAvailable ()
    {
        boolean isAvailable = true;

        if (items != null) {
            for (PlayListItem item: items) {
                if (item.contentType != null)
                    if (item.contentType.equals("photo")) {
                        // snapshotLocalPath is appended to the external storage root, so it is
                        // treated as relative to that root, while a record's localPath is checked
                        // as given.
                        if (item.snapshotLocalPath == null || item.snapshotLocalPath.isEmpty() ||
                                !FileUtils.checkFileExist(Environment.getExternalStorageDirectory().getPath() + item.snapshotLocalPath)) {
                            isAvailable = false;
                            break;
                        }
                    } else if (item.contentType.equals("record")) {
                        if (item.localPath == null || item.localPath.isEmpty() || !FileUtils.checkFileExist(item.localPath)) {
                            isAvailable = false;
                            break;
                        }

                    }
            }
        }

        return isAvailable;
    }

    public boolean isAlbumLocalPathDownloadedOne()
    {
        return albumLocalPathIsDownloadedOne;
    }

    public final boolean isAlbumTranscoded() {
        return albumLocalPathIsDownloadedOne;
    }

    /**
     * Mutable per-item record; two items with equal fields are still separate map keys.
     */
    public static class PlayListItem {
        public String contentType;
        public String localPath;
        public String remotePath;
        public String snapshotLocalPath;
        public String snapshotRemoteOriginalPath;
        public float duration;
        public int localId;
        public String mongoId;
        public String title;
        public boolean originalSound;
        public boolean failed;
        public int status;

        /**
         * duraton is in seconds, matching what the timing tables store.
         */
        public PlayListItem(String contentType, String localPath, String remotePath,
                            String snapshotLocalPath, String snapshotRemoteOriginalPath,
                            float duraton, int localId, String mongoId, String title, boolean orig, int status) {
            this.contentType = contentType;
            this.localPath = localPath;
            this.remotePath = remotePath;
            this.snapshotLocalPath = snapshotLocalPath;
            this.snapshotRemoteOriginalPath = snapshotRemoteOriginalPath;
            this.duration = duraton;
            this.localId = localId;
            this.mongoId = mongoId;
            this.title = title;
            this.originalSound = orig;
            this.status = status;
        }
    }
}
