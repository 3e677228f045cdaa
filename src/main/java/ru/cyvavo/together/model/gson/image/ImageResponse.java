/*
 * Gson model of one image item: the annotated fields are filled from the JSON key named in each
 * annotation, and two unannotated fields sit beside them. The effects list doubles as the Ken
 * Burns switch. The three methods set, clear and test that switch, and all of them treat "zoom" at
 * index 0 as the on state.
 */
package ru.cyvavo.together.model.gson.image;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.together.model.gson.ItemBaseResponse;

public class ImageResponse extends ItemBaseResponse {
    @SerializedName("image_id")
    public String mongoId;
    @SerializedName("image_url")
    public String imageUrl;
    @SerializedName("image_url_original")
    public String imageUrlOriginal;
    @SerializedName("status")
    public int status;
    /**
     * Stays -1 when the JSON has no position key, because Gson keeps field initializers for a
     * class with a no-argument constructor.
     */
    @SerializedName("position")
    public int position = -1;
    @SerializedName("effects")
    public List<String> effects;
    @SerializedName("original_sound")
    public Boolean originalSound;

    public String imageLocalUrl;
    public int localId = -1;

    /**
     * Replaces any existing list, so effects already present are dropped and only "zoom" remains.
     */
    public final void addKenBurnsEffect() {
        effects = new ArrayList<>();
        effects.add("zoom");
    }

    /**
     * Does nothing on a null list; clear() also empties the list for any other holder of the same
     * reference before the field is dropped.
     */
    public final void removeKenBurnsEffect() {
        if (effects != null) {
            effects.clear();
            effects = null;
        }
    }

    /**
     * Only the first entry counts: ["zoom"] gives true, while ["fade", "zoom"], an empty list or
     * null give false.
     */
    public final boolean isKenBurnsActivated() {
        return effects != null
                && effects.size() > 0
                && "zoom".equals(effects.get(0));
    }
}
