/*
 * Record atom that also carries an "original_sound" boolean, taken from the constructor's
 * originalSound argument.
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

import com.google.gson.annotations.SerializedName;

public class RecordChangeAtomWithSound extends RecordChangeAtom {
    @SerializedName("original_sound")
    public boolean sound;

    public RecordChangeAtomWithSound(int localId, String mongoId, boolean originalSound) {
        super(localId, mongoId);
        sound = originalSound;
    }
}
