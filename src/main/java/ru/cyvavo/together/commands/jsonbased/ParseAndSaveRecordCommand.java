/*
 * Saves one parsed record from JSON data. The record's timestamps are changed from seconds to
 * milliseconds, then passed to a factory save command that runs at once. When the save succeeds,
 * the new local record id is written back into the shared data.
 */
package ru.cyvavo.together.commands.jsonbased;

import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.model.gson.record.RecordResponse;

public class ParseAndSaveRecordCommand extends JsonBaseCommand {
    public ParseAndSaveRecordCommand(){

    }
    public ParseAndSaveRecordCommand(InternalData data, UploadCommandStatusCallback callback){
        super(data, callback);
    }
    @Override
    public void run() {
        super.run();
        Boolean localSuccess = true;
        RecordResponse rec =  getJRecord();
        if(rec != null){
            // Each timestamp is multiplied by 1000, e.g. 1500 becomes 1500000; the compound
            // assignment converts the double back to the field's type.
            rec.created *= 1000.;
            rec.updated *= 1000.;
            rec.processed *= 1000.;
            IUploadCommand saveCmd = CommandsFactory.getInstance().getCommand(
                    1, 3,
                    new RecordData(rec, rec.tags, rec.albums, true), null);
            saveCmd.run();
            // The record id is written back only when the save did not fail and returned data.
            localSuccess = !saveCmd.getIsFault();
            if(localSuccess && saveCmd.getInternalData() != null) {
                RecordData recData = (RecordData) saveCmd.getInternalData();
                setRecordLocalId(recData.getRecordId());
            }
            // When getJRecord returns null, run ends without calling completeExecution.
            completeExecution(localSuccess, true);

        }

    }

    @Override
    public int getCommandActionType() {
        return 2;
    }
}
