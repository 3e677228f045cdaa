/*
 * Changed image item: the local id plus a server id written under "image_id".
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

import com.google.gson.annotations.SerializedName;

public class ImageChangeAtom extends ChangeAtom {
    @SerializedName("image_id")
    public String id;

    public ImageChangeAtom(int localId, String mongoId) {
        this.localId = localId;
        id = mongoId;
    }
}
