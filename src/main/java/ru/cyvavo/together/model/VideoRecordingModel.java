/*
 * Maps the device's camcorder quality profiles onto three app-level levels, keyed 333, 222 and
 * 111, and remembers which level the user prefers. The constructor sorts the supported
 * CamcorderProfile constants into low, medium and high groups. bestProfiles and profileMap start
 * empty and are filled through their public fields; after that, the label methods translate
 * between levels and localized strings. The chosen level is persisted through AppSettings when a
 * change is flushed.
 */
package ru.cyvavo.together.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.settings.AppSettings;

public class VideoRecordingModel {

    /** Quality profiles equivalents */
    public List<Integer> lowGroup;
    public List<Integer> mediumGroup;
    public List<Integer> highGroup;
    /** Camera sizes by profile */
    public SparseArray<Camera.Size> profileMap;
    /** Profiles that will definitely create a file with video */
    // 333 -> [BEST_HIGH] profile
    // 222 -> [BEST_MEDIUM] profile
    // 111 -> [BEST_LOW] profile
    public SparseIntArray bestProfiles;
    /**
     * False until something fills bestProfiles; the constructor never sets it to true.
     */
    public boolean bestProfilesInited;

    /** 333, 222 or 111 */
    protected int currQualityProfile;

    // app quality profile keys
    public final static int BEST_HIGH = 333;
    /**
     * These values are both the keys of bestProfiles and the stored preference;
     * getPreferredProfile treats any value below 100 as unset.
     */
    public final static int BEST_MEDIUM = 222;
    public final static int BEST_LOW = 111;

    public VideoRecordingModel() {
        this.currQualityProfile = BEST_HIGH;

        lowGroup = new ArrayList<>();
        mediumGroup = new ArrayList<>();
        highGroup = new ArrayList<>();
        profileMap = new SparseArray<>();
        bestProfiles = new SparseIntArray();
        bestProfilesInited = false;

        // The groups are filled once here. Calling generateGroups again would append duplicates,
        // because the lists are never cleared.
        generateGroups();
    }

    /**
     * Generate groups of camera quality profiles according to video quality levels
     */
    @SuppressLint("InlinedApi")
    public void generateGroups() {
        // Each constant is added only if hasProfile reports it, so a group can be empty on some
        // devices. The order within a group follows the order of these checks.
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW))
            lowGroup.add(CamcorderProfile.QUALITY_LOW);

        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QCIF))
            lowGroup.add(CamcorderProfile.QUALITY_QCIF);

        // QUALITY_QVGA is available since API 15
        if (Build.VERSION.SDK_INT >= 15 &&
                CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QVGA))
            lowGroup.add(CamcorderProfile.QUALITY_QVGA);

        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF))
            mediumGroup.add(CamcorderProfile.QUALITY_CIF);

        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
            mediumGroup.add(CamcorderProfile.QUALITY_480P);

        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
            highGroup.add(CamcorderProfile.QUALITY_720P);

        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
            highGroup.add(CamcorderProfile.QUALITY_1080P);

        // QUALITY_HIGH is added to highGroup after the explicit resolutions, so it comes last in
        // that list.
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH))
            highGroup.add(CamcorderProfile.QUALITY_HIGH);
    }

    /**
     * @return List of supported profiles by device RIGHT NOW (BEST, MEDIUM, LOW)
     */
    public List<String> getSupportedProfilesLabels() {
        Context context = TogetherApplication.getInstance().getApplicationContext();
        List<String> res = new ArrayList<>();

        // Labels appear only for levels present in bestProfiles, with high first; an empty
        // bestProfiles gives an empty list.
        if (bestProfiles.indexOfKey(BEST_HIGH) >= 0)
            res.add(context.getResources().getString(R.string.recording_quality_high));

        if (bestProfiles.indexOfKey(BEST_MEDIUM) >= 0)
            res.add(context.getResources().getString(R.string.recording_quality_medium));

        if (bestProfiles.indexOfKey(BEST_LOW) >= 0)
            res.add(context.getResources().getString(R.string.recording_quality_low));

        return res;
    }

    /**
     * Get label of a given quality profile
     * @param profile the same as app QualityProfile type
     */
    public String getLabelForQualityProfile(int profile) {
        Context context = TogetherApplication.getInstance().getApplicationContext();
        String res = "";
        // indexOfKey is negative when the level is missing, which leaves the empty string as the
        // result. When the level is found, keyAt returns the same value as profile.
        int id = bestProfiles.indexOfKey(profile);

        if (id >= 0)
            switch (bestProfiles.keyAt(id)) {
                case BEST_HIGH:
                    res = context.getResources().getString(R.string.recording_quality_high);
                    break;

                case BEST_MEDIUM:
                    res = context.getResources().getString(R.string.recording_quality_medium);
                    break;

                case BEST_LOW:
                    res = context.getResources().getString(R.string.recording_quality_low);
                    break;

                default:
                    break;

            }

        return res;
    }

    /**
     * @return BEST_LOW, BEST_MEDIUM or BEST_HIGH matching the given label,
     * or -1 if there is no such profile or string
     */
    public int getQualityProfileForLabel(String decodedTerm) {
        // Compares the input against the localized strings in low, medium, high order; null, empty
        // or unmatched input returns -1.
        int res = -1;

        if (decodedTerm == null || decodedTerm.isEmpty())
            return res;

        Context context = TogetherApplication.getInstance().getApplicationContext();

        if (context.getResources().getString(R.string.recording_quality_low).equals(decodedTerm))
            res = BEST_LOW;
        else if (context.getResources().getString(R.string.recording_quality_medium)
                .equals(decodedTerm))
            res = BEST_MEDIUM;
        else if (context.getResources().getString(R.string.recording_quality_high)
                .equals(decodedTerm))
            res = BEST_HIGH;

        return res;
    }

    public int getPreferredProfile() {
        // A stored value below 100, such as 0 or -1, resets the preference to BEST_HIGH and saves
        // it before returning.
        if (currQualityProfile - 100 < 0)
            setQualityProfile(BEST_HIGH, true);

        return currQualityProfile;
    }

    public void setQualityProfile(int i, boolean flush) {
        // An unchanged value skips both the write and the save. The new value is not checked
        // against the three level keys.
        if (currQualityProfile != i) {
            currQualityProfile = i;

            if (flush) {
                AppSettings settings = AppSettings.getInstance();
                settings.save();
            }
        }
    }

}
