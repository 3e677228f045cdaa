/*
 * Wraps a parsed record or group response so a command can store it locally. Each constructor sets
 * only one of the two responses and leaves the other null. Action codes 2 and 3 cover parsing and
 * saving a record and creating a group.
 */
package ru.cyvavo.together.commands.data;

import com.google.gson.annotations.SerializedName;

import ru.cyvavo.together.model.gson.group.GroupResponse;
import ru.cyvavo.together.model.gson.record.RecordResponse;

public class JsonBasedData extends InternalData {

    public static final int ACTION_PARSE_AND_SAVE_RECORD = 2;
    public static final int ACTION_CREATE_GROUP = 3;
    @SerializedName("jRecord")
    protected RecordResponse response;
    /**
     * -1 until setRecordId stores an id; neither constructor sets it.
     */
    @SerializedName("recordID")
    protected int recordId = -1;
    @SerializedName("jGroup")
    protected GroupResponse jsonGroup;
    /**
     * Only the group constructor sets this; the record constructor leaves it false.
     */
    @SerializedName("needCreateAlbum")
    protected boolean createAlbum = false;

    public JsonBasedData(GroupResponse jGroup, boolean needCreateAlbum) {
        this.jsonGroup = jGroup;
        this.createAlbum = needCreateAlbum;
    }

    public JsonBasedData(RecordResponse record) {
        this.response = record;
    }

    public int getRecordId(){
        return recordId;
    }

    public void setRecordId(int recId){
        recordId = recId;
    }

    public RecordResponse getInternalRecordJSON(){
        return response;
    }
    public void setInternalRecordJSON(RecordResponse model){
        response = model;
    }

    public GroupResponse getInternalGroupJSON(){
        return jsonGroup;
    }
    public void setInternalGroupJSON(GroupResponse model){
        jsonGroup = model;
    }

    public boolean getNeedCreateAlbum(){
        return createAlbum;
    }
    public void setNeedCreateAlbum(boolean value){
        createAlbum = value;
    }



}
