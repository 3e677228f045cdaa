/*
 * Starts an upload. The constructor replaces a null UploadRecordData with an empty one and clears
 * its kill flag. run passes the record id to the uploading controller unless it is -1, and if this
 * command is killed it completes at once.
 */
package ru.cyvavo.together.commands.videoupload;

import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.UploadRecordData;

public class UploadVideoCommand extends BaseUploadVideoCommand {

    public UploadVideoCommand(UploadRecordData uploadData, UploadCommandStatusCallback callback) {
        super(uploadData == null ? new UploadRecordData() : uploadData, callback);
        getUploadData().kill(false);
    }

    @Override
    public void run() {
	    int localId = getUploadData().getRecordId();
	    if(localId!=-1) {
		    app.uploadingController.start(localId, true);
	    }

        if (isKilled) {
            // Cleared before completion so a killed command is finished rather than postponed.
            canBeDelayed = false;
            completeExecution(false, false);
        }
    }

    @Override
    public int getCommandDataType() {
        return 5;
    }

    @Override
    public int getCommandActionType() {
        return 1;
    }
}
