/*
 * Creates every group in a JSON group list by running a CreateGroupCommand from CommandsFactory
 * for each one. Each command gets the group and the create-album flag held in the shared data. run
 * succeeds unless the list is null, and an empty list succeeds with no work.
 */
package ru.cyvavo.together.commands.jsoncollectionbased;

import java.util.List;

import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.JsonBasedData;
import ru.cyvavo.together.commands.jsonbased.CreateGroupCommand;
import ru.cyvavo.together.model.gson.group.GroupResponse;

public class ManageCollectionOfGroups extends JCollBaseCommand {

    public ManageCollectionOfGroups(){

    }

    public ManageCollectionOfGroups(InternalData data, UploadCommandStatusCallback uploadCommandStatusCallback) {
        super(data, uploadCommandStatusCallback);
    }

    @Override
    public void run() {
        super.run();

        boolean localSuccess = processCollection();

        completeExecution(localSuccess, true);
    }

    private boolean processCollection(){
        List<GroupResponse> jCollection = getCollection() != null? (List<GroupResponse>)getCollection() : null;
        if (jCollection == null){
            return false;
        }

        for (GroupResponse jGroup: jCollection){
            // Factory code 6/3 is cast to CreateGroupCommand; any other type throws here, and run
            // then ends before completeExecution.
            CreateGroupCommand createGroupCommand = (CreateGroupCommand) CommandsFactory.getInstance().getCommand(
                    6,
                    3,
                    new JsonBasedData(jGroup, getNeedCreateAlbum()),
                    null);
            // The outcome of each group command is not checked, so a failed group does not change
            // the result.
            createGroupCommand.run();
        }

        return true;
    }

    @Override
    protected List<GroupResponse> getCollection() {
        return (List<GroupResponse>)super.getCollection();
    }

    @Override
    public int getCommandActionType() {
        return 2;
    }
}
