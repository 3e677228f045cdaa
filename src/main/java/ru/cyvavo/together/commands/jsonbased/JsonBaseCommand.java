/*
 * Base for commands whose input is a JsonBasedData holding a parsed record or group, the local
 * record id and a need-create-album flag. Subclasses read and write these only through the
 * protected accessors. When no data is set, the accessors return -1, null or false and the setters
 * do nothing.
 */
package ru.cyvavo.together.commands.jsonbased;

import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.JsonBasedData;
import ru.cyvavo.together.model.gson.group.GroupResponse;
import ru.cyvavo.together.model.gson.record.RecordResponse;

public abstract class JsonBaseCommand extends BaseUploadCommand {
    protected JsonBasedData jsonBasedData;
    /**
     * Leaves jsonBasedData null, so every getter returns its default until data is supplied.
     */
    public JsonBaseCommand(){

    }
    public JsonBaseCommand(InternalData data, UploadCommandStatusCallback callback){
        super(data, callback);
        // The data must be a JsonBasedData; any other InternalData type makes this cast throw
        // ClassCastException.
        jsonBasedData = (JsonBasedData)data;
    }

    protected int getLocalRecordId(){
        return jsonBasedData == null ? -1 : jsonBasedData.getRecordId();
    }
    protected void setRecordLocalId(int id){
        if(jsonBasedData != null)
            jsonBasedData.setRecordId(id);
    }
    protected RecordResponse getJRecord(){
        return jsonBasedData == null ? null : jsonBasedData.getInternalRecordJSON();
    }
    protected void setJRecord(RecordResponse jRecord){
        if(jsonBasedData != null)
            jsonBasedData.setInternalRecordJSON(jRecord);
    }
    protected GroupResponse getJGroup(){
        return jsonBasedData == null ? null : jsonBasedData.getInternalGroupJSON();
    }
    protected void setJGroup(GroupResponse jGroup){
        if(jsonBasedData != null)
            jsonBasedData.setInternalGroupJSON(jGroup);
    }
    protected boolean getNeedCreateAlbum(){
        return jsonBasedData == null ? false : jsonBasedData.getNeedCreateAlbum();
    }
    protected void setNeedCreateAlbum(boolean needCreateAlbum) {
        if(jsonBasedData != null)
             jsonBasedData.setNeedCreateAlbum(needCreateAlbum);
    }

    @Override
    public int getCommandDataType() {
        // Every JSON-based subclass reports data type 6 unless it overrides this.
        return 6;
    }
}
