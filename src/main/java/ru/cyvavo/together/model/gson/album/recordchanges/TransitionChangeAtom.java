/*
 * One transition setting as an index and a transition number; AlbumResponse reads its "effects"
 * list as this same type.
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

import com.google.gson.annotations.SerializedName;

public class TransitionChangeAtom {
    @SerializedName("index")
    public int index;
    @SerializedName("transition")
    public int transition;

    public TransitionChangeAtom(int index, int transition) {
        this.index = index;
        this.transition = transition;
    }
}
