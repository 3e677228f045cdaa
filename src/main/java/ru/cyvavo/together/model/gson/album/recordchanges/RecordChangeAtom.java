/*
 * Changed record item: the local id plus a server id written under "record_id".
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

import com.google.gson.annotations.SerializedName;

public class RecordChangeAtom extends ChangeAtom {
    @SerializedName("record_id")
    public String id;

    public RecordChangeAtom(int localId, String mongoId) {
        this.localId = localId;
        id = mongoId;
    }
}
