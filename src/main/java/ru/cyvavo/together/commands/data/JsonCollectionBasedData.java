/*
 * Carries a list of arbitrary elements as a command payload, plus either a target album id or a
 * flag asking for albums to be created. Each convenience constructor fills the list and at most
 * one of those two options. The action constants are integer codes for this payload type, and Gson
 * maps each annotated field to the JSON key named in its annotation.
 */
package ru.cyvavo.together.commands.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class JsonCollectionBasedData extends InternalData {

    public static final int ACTION_PARSE_AND_SAVE_RECORDS = 1;
    public static final int ACTION_PARSE_AND_SAVE_GROUPS = 2;
    public static final int ACTION_PARSE_AND_SAVE_ALBUMS = 3;

    @SerializedName("collection")
    protected List<?> collection;
    @SerializedName("createAlbums")
    protected boolean createAlbums = false;
    @SerializedName("albumId")
    protected Integer albumId;

    public JsonCollectionBasedData() {
    }

    public JsonCollectionBasedData(List<?> collection) {
        this.collection = collection;
    }

    public JsonCollectionBasedData(List<?> collection, Integer albumId) {
        this.collection = collection;
        this.albumId = albumId;
    }

    public JsonCollectionBasedData(List<?> collection, boolean createAlbums) {
        this.collection = collection;
        this.createAlbums = createAlbums;
    }

    public List<?> getInternalCollection() {
        return collection;
    }

    public void setInternalCollection(List<?> col) {
        this.collection = col;
    }

    public boolean getNeedCreateAlbum() {
        return createAlbums;
    }

    public void setNeedCreateAlbum(boolean value) {
        this.createAlbums = value;
    }

    public Integer getAlbumId() {
        return this.albumId;
    }

    public void setAlbumId(Integer id) {
        this.albumId = id;
    }

}
