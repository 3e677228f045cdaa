package ru.cyvavo.together.commands.jsonbased;

import android.database.Cursor;

import java.util.List;

import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.JsonCollectionBasedData;
import ru.cyvavo.together.commands.jsoncollectionbased.ManageCollectionOfRecords;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.group.GroupResponse;
import ru.cyvavo.together.model.gson.record.RecordResponse;

/**
 * Finds or creates the local album for a group, then stores the group's records into it.
 */
public class CreateGroupCommand extends JsonBaseCommand{
    /**
     * Stays -1 when no album was found or created, including when getNeedCreateAlbum() is false.
     */
    private int createdAlbumLocalId = -1;

    public CreateGroupCommand(){}

    public CreateGroupCommand(InternalData data, UploadCommandStatusCallback callback){
        super(data, callback);
    }
    @Override
    public void run() {
        super.run();
        boolean localSuccess = processGroup();
        completeExecution(localSuccess, true);
    }

    private boolean processGroup(){
        boolean success = false;
        GroupResponse groupItem = getJGroup();
        if(groupItem != null){
            String key = groupItem.groupId;
            String title = groupItem.title;
            List<RecordResponse> groupItems = groupItem.items;
            if(key != null && !key.isEmpty()){
                // Records are stored even when this returns false; they are then passed album id
                // -1.
                success = createAlbum(key, title);
                if(groupItems != null && groupItems.size() != 0) {
                    ManageCollectionOfRecords cmd = (ManageCollectionOfRecords)CommandsFactory.getInstance().getCommand(7, 1, new JsonCollectionBasedData(groupItems, createdAlbumLocalId), null);
                    cmd.run();
                }
            }
        }
        return success;
    }
    /**
     * Returns true without querying when no album needs creating, false when key or title is empty,
     * the query gives no cursor or no album id could be found or created.
     */
    private boolean createAlbum(String groupKey, String title){
        boolean result;
        //check if we need to create an album or it is already created
        if(!getNeedCreateAlbum()){
            return true;
        }
        //group key and title are required
        if(groupKey == null || groupKey.isEmpty() || title == null || title.isEmpty() )
            return false;
        //check if group exists on device
        Cursor c = getContentResolver().query(Contract.ALBUM_CONTENT_URI, new String[]{"albumID as _id", "mongoId"}, "mongoId=?", new String[]{groupKey}, null);
        if(c != null){
            int count = c.getCount();
            if(count == 0){
                //If group does not exist on device => create it
                AlbumData albumdata = new AlbumData(title, groupKey);
                albumdata.setLocalOnly(true);
                // Runs synchronously; the new album's local id is read only if the command did not
                // fault.
                IUploadCommand cmd = CommandsFactory.getInstance().getCommand(2, 1, albumdata, null);
                cmd.run();
                //get id of created album
                if(!cmd.getIsFault() && cmd.getInternalData() != null){
                    createdAlbumLocalId = ((AlbumData)cmd.getInternalData()).getAlbumLocalId();
                }
            }
            else{
                //if group exists on device => get id
                c.moveToFirst();
                createdAlbumLocalId = c.getInt(c.getColumnIndex("_id"));
            }
            c.close();
            result =  createdAlbumLocalId != -1;
        }
        else{
            result =  false;
        }
        return result;
    }

    @Override
    public int getCommandActionType() {
        return 3;
    }
}
