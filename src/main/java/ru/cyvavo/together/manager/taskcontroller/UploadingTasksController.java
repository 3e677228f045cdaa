/*
 * Turns requests about a record's upload into upload commands, and keeps commandsMap and the
 * record row's uploadState in step with each command's life. start creates the command and
 * registers its id under the record's local id. pause, resume and remove look the command up
 * through findCommandId and findCommand, then act on its priority. onFinish and onError come back
 * from the command side and report the result on the event bus, and progress arrives as messages
 * through onMessage. Each entry point only hands its work to serviceExecutor, so callers return
 * before the map or the database changes.
 */
package ru.cyvavo.together.manager.taskcontroller;

import android.content.ContentValues;
import android.os.Message;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.UploadRecordDataV2;
import ru.cyvavo.together.events.hls.UploadRecordProgressEvent;
import ru.cyvavo.together.events.sharing.UploadResultEvent;
import ru.cyvavo.together.manager.GAManager;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.CommandStructure;

/**
 * Keeps the record-to-upload-command mapping and the record's uploadState (3 uploading, 4 done,
 * 5 paused, 0 none). Uploads are queued as command (15, 1). Each public operation is queued on
 * serviceExecutor.
 */
public class UploadingTasksController extends TaskControllerBase {

    public UploadingTasksController() {
        super();
    }

    @Override
    public void start(final int localId, final boolean isServiceTask) {
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // -1 is the "no record" id throughout this class, and with a null commandsMap
                // nothing can be tracked, so either case drops the request without any effect.
                if (localId != -1 && commandsMap != null) {
                    TLog.d(this, "Ask for upload record ", localId);

                    checkQueue();
                    // A record already present in the map gets no second command; the call only
                    // logs.
                    if (commandsMap.indexOfKey(localId) < 0) {
                        // When the service is not bound, nothing is queued and uploadState is left
                        // as it was.
                        if (app.getBound()) {
                            // uploadState is written as 3 before the command is queued.
                            updateRecordStatus(localId, 3);
                            // Each acquireBinding is paired with a releaseBinding right after the
                            // single uploadData call.
                            long newCommandId = app.acquireBinding().uploadData(15, 1, new UploadRecordDataV2(localId));
                            app.releaseBinding();

                            // A command id of 0 means no command was queued: nothing is tracked,
                            // counted or added to the map.
                            if (newCommandId != 0) {
                                // The flag is inverted, so a start with isServiceTask false is
                                // recorded as a user action.
                                app.ga.trackUpload(GAManager.GActions.ADD, !isServiceTask);

                                commandsMap.append(localId, newCommandId);
                                manageTotalTasks(false, true);
                                TLog.d(this, "New command for upload was successfully added for", localId);
                            }
                        }
                    } else {
                        TLog.d(this, "Upload task for record", localId, "already exists in map");
                    }
                }
            }
        });
    }

    @Override
    public void onFinish(final int localId) {
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TLog.d(this, "Finish upload process for " + localId);

                app.ga.trackUpload(GAManager.GActions.FINISH, false);

                app.eventBus.post(new UploadResultEvent(localId, UploadResultEvent.RESULT_SUCCESS));

                checkQueue();
                // disposeTask runs after the success event is posted, and manageTotalTasks then
                // gets (true, false), the same pair remove passes when it interrupted a running
                // command.
                disposeTask(localId);

                manageTotalTasks(true, false);
            }
        });
    }

    /**
     * The command keeps or drops itself; here the UI only learns about the failure. A reason of 0
     * carries no message.
     */
    @Override
    public void onError(final int localId, final int reason) {
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TLog.d(this, "Upload error for record", localId, "reason", reason);
                // reason is passed through unchanged into the fault event.
                app.eventBus.post(new UploadResultEvent(localId, UploadResultEvent.RESULT_FAULT, reason));
            }
        });
    }

    @Override
    public void pause(final int localId, final boolean byUser) {
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (localId != -1 && commandsMap != null) {
                    TLog.d(this, "Pause uploading task for record", localId);

                    app.ga.trackUpload(GAManager.GActions.PAUSE, byUser);

                    long commandId = findCommandId(localId);
                    CommandStructure cmd = findCommand(commandId);

                    // changeState stays false only for a found command whose priority lies outside
                    // 1 to 5; such a record keeps its current uploadState.
                    boolean changeState = false;

                    if (cmd != null) {
                        if (cmd.priority == 2 || cmd.priority == 4) {
                            TLog.d(this, "The command is executing.");
                            // pause passes true as the last argument, where remove passes false
                            // for the same interrupt.
                            interruptCommand(cmd.commandType, commandId, true);
                            changeState = true;
                        } else if (cmd.priority == 3 || cmd.priority == 5 || cmd.priority == 1) {
                            TLog.d(this, "The command is in delayed or not started state");
                            changeState = true;
                        }
                    } else {
                        TLog.d(this, "Command is not found, so change status");
                        // Without a command the record is still marked 5, so a later resume takes
                        // the start path.
                        changeState = true;
                    }

                    if (changeState) {
                        updateRecordStatus(localId, 5);
                    }
                }
            }
        });
    }

    @Override
    public void resume(final int localId) {
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (localId != -1 && commandsMap != null) {
                    TLog.d(this, "Resume uploading task for record", localId);

                    // Resume is always tracked as a user action.
                    app.ga.trackUpload(GAManager.GActions.RESUME, true);

                    long commandId = findCommandId(localId);
                    CommandStructure cmd = findCommand(commandId);

                    if (cmd != null) {
                        // Only the status is rewritten to 3 here; this method neither interrupts
                        // nor requeues the command.
                        if (cmd.priority == 3 || cmd.priority == 5) {
                            TLog.d(this, "The command is in delayed state");
                            updateRecordStatus(localId, 3);
                        } else {
                            // Any other priority, including 1, leaves uploadState unchanged.
                            TLog.e(this, "Command is in the wrong priority ", cmd.priority);
                        }
                    } else {
                        TLog.d(this, "Command is not found, so behave like start upload");
                        disposeTask(localId);
                        // start queues another task on serviceExecutor, so it runs separately
                        // after this one. Because isServiceTask is false, it is counted as a user
                        // action.
                        start(localId, false);
                    }
                }
            }
        });
    }

    @Override
    public void remove(final int localId) {
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (localId != -1 && commandsMap != null) {
                    TLog.d(this, "Remove uploading task for record", localId);

                    // decrement becomes true only when a running command (priority 2 or 4) was
                    // interrupted, and it is then handed to manageTotalTasks.
                    boolean decrement = false;

                    long commandId = findCommandId(localId);
                    CommandStructure cmd = findCommand(commandId);
                    if (cmd != null) {
                        if (cmd.priority == 2 || cmd.priority == 4) {
                            TLog.d(this, "The command is executing.");
                            interruptCommand(cmd.commandType, commandId, false);
                            decrement = true;
                        } else if (cmd.priority == 3 || cmd.priority == 5) {
                            TLog.d(this, "The command is in delayed state");
                            removeCommandFromQueue(commandId);
                        }
                        // Status 0 is written for every found command, whatever its priority.
                        updateRecordStatus(localId, 0);

                        disposeTask(localId);

                        app.ga.trackUpload(GAManager.GActions.CANCEL, true);

                        manageTotalTasks(decrement, false);
                    } else {
                        // Without a command no analytics event is sent and manageTotalTasks is not
                        // called.
                        TLog.d(this, "Command is not found, so update record status");
                        disposeTask(localId);
                        updateRecordStatus(localId, 0);
                    }
                }
            }
        });
    }

    private void updateRecordStatus(int localId, int status) {
        // Writes uploadState on the record row whose recordID equals localId; a localId of -1
        // writes nothing.
        if (localId != -1) {
            TLog.d(UploadingTasksController.this, "Trying to update record (", localId, ") upload status to ", status);
            ContentValues values = new ContentValues();
            values.put("uploadState", status);
            int affectedRows = app.getContentResolver().update(Contract.RECORD_CONTENT_URI, values, "recordID=?", new String[]{String.valueOf(localId)});
            // Zero affected rows, or more than one, is only logged; callers carry on either way.
            if (affectedRows != 1) {
                TLog.e(UploadingTasksController.this, "Failed to update record status");
            }
        }
    }

    @Override
    protected int findLocalIdByCommand(CommandStructure cmdItem) {
        // Stays -1 for any command that is not type 15 with action 1, or whose data is not
        // UploadRecordDataV2, so no other command maps to a record here.
        int localId = -1;
        if (cmdItem.commandType == 15 && cmdItem.actionType == 1) {
            InternalData internalData = cmdItem.internalData;
            if (internalData instanceof UploadRecordDataV2) {
                localId = ((UploadRecordDataV2) internalData).getRecordId();
            }
        }
        return localId;
    }

    @Override
    protected boolean onMessage(Message msg) {
        // Any non-null message counts as handled, even when its what is not MSG_PROGRESS; only a
        // null message returns false.
        boolean handled = true;
        if (msg != null) {
            switch (msg.what) {
                case TaskControllerBase.MSG_PROGRESS: {
                    // arg1 carries the record's local id and arg2 the progress value, both
                    // forwarded unchanged to the event bus and the notificator.
                    int localId = msg.arg1;
                    int progress = msg.arg2;
                    app.eventBus.post(new UploadRecordProgressEvent(localId, progress));
                    notificator.onProgress(localId, progress);
                    break;
                }
            }
        } else {
            handled = false;
        }
        return handled;
    }
}
