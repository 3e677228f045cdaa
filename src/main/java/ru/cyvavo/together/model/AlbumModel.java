/*
 * Holds the last borders ETag in memory; setting it with flush true also saves all of AppSettings.
 */
package ru.cyvavo.together.model;

import ru.cyvavo.together.model.settings.AppSettings;

public class AlbumModel {
    private String lastBordersEtag;

    public String getLastBordersEtag() {
        return lastBordersEtag;
    }

    public void setLastBordersEtag(String i, boolean flush) {
        lastBordersEtag = i;

        // With flush false, the new ETag is only kept in memory and nothing is saved here.
        if (flush) {
            AppSettings settings = AppSettings.getInstance();
            settings.save();
        }
    }
}
