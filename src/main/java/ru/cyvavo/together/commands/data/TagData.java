/*
 * Pairs a list of tag strings with either a single record id or a list of record ids, depending on
 * the constructor.
 */
package ru.cyvavo.together.commands.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TagData extends InternalData {
    public static final int ACTION_UPDATE_LINKS = 1;
    public static final int ACTION_DELETE_TAG = 2;

    @SerializedName("recordId")
    protected int recordId = -1;
    @SerializedName("tags")
    protected List<String> tags;
    /**
     * Has no JSON key annotation; only the list constructor sets it and leaves recordId at -1,
     * while the other constructor leaves this null.
     */
    protected List<Integer> recordIds;

    public TagData(List<String> tagsData, int fromRecordId){
        tags = tagsData;
        recordId = fromRecordId;
    }

    public TagData(List<String> tagsData, List<Integer> recordIds){
        tags = tagsData;
        this.recordIds = recordIds;
    }

    public List<String> getTags(){
        return tags;
    }

    public int getRecordId(){
        return recordId;
    }

    public final List<Integer> getRecordIds(){
        return recordIds;
    }
}
