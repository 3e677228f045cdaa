/*
 * Holds record-sync state: flags marking which kinds of metadata need refreshing, import counters,
 * and a few values that can be persisted. Each setter that takes a flush flag stores the value
 * first and asks AppSettings to save only when flush is true. A caller changing several values can
 * pass false until the last call so that a single save covers them all.
 */
package ru.cyvavo.together.model;

import java.util.Calendar;
import java.util.Date;

import ru.cyvavo.together.model.settings.AppSettings;

public class RecordModel {
    public Date validRecordsPeriod;
    public String excludeAlbumOnImport;
    public boolean datesNeedUpdate;
    public boolean tagsNeedUpdate;
    public boolean albumsNeedUpdate;
    public boolean locationsNeedUpdate;
    public long lastDelete;
    public int totalRecordsToImport;
    private long lastRefreshDelete;
    private String lastStickersEtag;

    private Boolean useGooglePlayServices;

    public RecordModel(){
        this.useGooglePlayServices = true;
        // Defaults to the moment the model is constructed.
        this.validRecordsPeriod = Calendar.getInstance().getTime();
        this.datesNeedUpdate = false;
        this.tagsNeedUpdate = false;
        this.albumsNeedUpdate = false;
        this.locationsNeedUpdate = false;
    }

    public long getLastRefreshDelete() {
        return lastRefreshDelete;
    }

    /**
     * The field is written before the save so that the save includes the new value.
     */
    public void setlastRefreshDelete(long i, boolean flush) {
        lastRefreshDelete = i;

        if (flush) {
            AppSettings settings = AppSettings.getInstance();
            settings.save();
        }
    }

    public Boolean getIsUsingGooglePlayServices() {
        return useGooglePlayServices;
    }

    public void setUsingGooglePlayServices(boolean value, Boolean flush) {
        useGooglePlayServices = value;

        if (flush) {
            AppSettings settings = AppSettings.getInstance();
            settings.save();
        }
    }

    public String getLastStickersEtag() {
        return lastStickersEtag;
    }

    public void setLastStickersEtag(String i, boolean flush) {
        lastStickersEtag = i;

        if (flush) {
            AppSettings settings = AppSettings.getInstance();
            settings.save();
        }
    }
}
