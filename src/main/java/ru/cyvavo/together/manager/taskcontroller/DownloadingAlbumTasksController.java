/*
 * Controls album download tasks on top of TaskControllerBase, handing every public operation to
 * the inherited serviceExecutor as a Runnable. commandsMap links an album's local id to the id of
 * the command the bound service created for it. start asks the service for a download command,
 * while pause, resume and remove look that command up and act by its priority. onFinish and
 * onError post a result event and dispose of the task. Status changes are written as downloadState
 * of the album row; if a write does not touch exactly one row, the state goes through uiHandler to
 * onMessage, which posts a progress event.
 */
package ru.cyvavo.together.manager.taskcontroller;

import android.content.ContentValues;
import android.os.Message;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.commands.data.DownloadMP4Data;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.events.hls.DownloadAlbumProgressEvent;
import ru.cyvavo.together.events.sharing.DownloadResultEvent;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.CommandStructure;

public class DownloadingAlbumTasksController extends TaskControllerBase {
    @Override
    public void start(final int localId, final boolean concat){
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // -1 means no album, and a null commandsMap is tolerated; in either case the call
                // does nothing.
                if(localId!=-1 && commandsMap!=null) {
                    TLog.d(this, "Ask for download album ", localId);
                    checkQueue();
                    // A negative index means no command is tracked for this album yet, so a second
                    // start for the same album only logs.
                    if (commandsMap.indexOfKey(localId) < 0) {
                        // Without a bound service the request is dropped with no status change.
                        if(app.getBound()) {
                            updateAlbumStatus(localId, 3);
                            // The binding is acquired for this one call and released right after.
                            // A returned id of 0L counts as failure, so nothing is tracked or
                            // counted, although state 3 was already written.
                            long commandId = app.acquireBinding().uploadData(2, 7, new AlbumData(localId, null, false));
                            app.releaseBinding();
                            if (commandId != 0L) {
                                app.ga.trackDownload("Add", "Movie");
                                commandsMap.append(localId, commandId);
                                // Only successful starts call manageTotalTasks with (false, true);
                                // finish and error use (true, false).
                                manageTotalTasks(false, true);
                                TLog.d(this, "New command for download was successfully added for", localId);
                            }
                        }
                    }else TLog.d(this, "Download task for album", localId, "already exists in map");
                }
            }
        });
    }

    public void switchDownloadCommand(final int localId, final long newCommandId){
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(localId!=-1 && newCommandId!=0L && commandsMap!=null){
                    TLog.d(this, "Switch download command for localId", localId, " new commandId", newCommandId);
                    checkQueue();
                    // Overwrites the stored id for the album or adds one; unlike start, it writes
                    // no status and does not count a new task.
                    commandsMap.put(localId, newCommandId);
                }
            }
        });
    }

    @Override
    public void onFinish(final int localId){
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TLog.d(this, "Finish download process for album "+localId);
                app.ga.trackDownload("Finish", "Movie");
                // Finish posts code 33 and onError posts 88 with the message id; both then dispose
                // of the task the same way.
                app.eventBus.post(new DownloadResultEvent(2, localId, 33));
                checkQueue();
                disposeTask(localId);
                manageTotalTasks(true, false);
            }
        });
    }

    @Override
    public void onError(final int localId, final int errorMessageId){
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TLog.d(this, "Failure downloading album "+localId);
                app.ga.trackDownload("Cancel", "Movie");
                app.eventBus.post(new DownloadResultEvent(2, localId, 88, errorMessageId));
                checkQueue();
                disposeTask(localId);
                manageTotalTasks(true, false);
            }
        });
    }

    @Override
    public void pause(final int localId, final boolean needRemoveFromQueue){
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(localId!=-1 && commandsMap!=null) {
                    TLog.d(this, "Pause downloading task for album", localId);
                    app.ga.trackDownload("Pause", "Movie");
                    long foundCommandId = findCommandId(localId);
                    CommandStructure command = findCommand(foundCommandId);
                    if (command != null) {
                        // Priority 2 or 4 is logged as executing and is interrupted with true
                        // before state 5 is written. Priority 3, 5 or 1 only gets state 5 and the
                        // command stays. Any other priority changes nothing, and a missing command
                        // still gets state 5.
                        if (command.priority == 2
                                || command.priority == 4) {
                            TLog.d(this, "The command is executing.");
                            interruptCommand(command.commandType, foundCommandId, true);
                            updateAlbumStatus(localId, 5);
                        } else if (command.priority == 3
                                || command.priority == 5
                                || command.priority == 1) {
                            TLog.d(this, "The command is in delayed or not started state");
                            updateAlbumStatus(localId, 5);
                        }
                    } else {
                        TLog.d(this, "Command is not found, so change status");
                        updateAlbumStatus(localId, 5);
                    }
                }
            }
        });
    }

    @Override
    public void resume(final int localId){
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(localId!=-1 && commandsMap!=null) {
                    TLog.d(this, "Resume downloading task for album", localId);
                    app.ga.trackDownload("Resume", "Movie");
                    long foundCommandId = findCommandId(localId);
                    CommandStructure command = findCommand(foundCommandId);
                    if (command != null) {
                        // Only priority 3 or 5 is resumed, by writing state 3; other priorities
                        // are just logged.
                        if (command.priority == 3
                                || command.priority == 5) {
                            TLog.d(this, "The command is in delayed state");
                            updateAlbumStatus(localId, 3);
                        } else TLog.e(this, "Command is in the wrong priority ", command.priority);
                    } else {
                        TLog.d(this, "Command is not found, so behave like start download");
                        // start queues its own job on serviceExecutor rather than running inline
                        // inside this one.
                        start(localId, false);
                    }
                }
            }
        });
    }

    @Override
    public void remove(final int localId){
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(localId!=-1 && commandsMap!=null) {
                    TLog.d(this, "Remove downloading task for album", localId);
                    long commandId = findCommandId(localId);
                    CommandStructure command = findCommand(commandId);
                    if (command != null) {
                        // cancel becomes true only when a running command was interrupted, and it
                        // is passed on to manageTotalTasks.
                        boolean cancel = false;
                        if (command.priority == 2
                                || command.priority == 4) {
                            TLog.d(this, "The command is executing.");
                            cancel = true;
                            interruptCommand(command.commandType, commandId, false);
                            updateAlbumStatus(localId, 0);
                        } else if (command.priority == 3
                                || command.priority == 5) {
                            TLog.d(this, "The command is in delayed state");
                            removeCommandFromQueue(commandId);
                            updateAlbumStatus(localId, 0);
                        }
                        // For any other priority, including 1, there is no interrupt and no status
                        // change, but the task is still disposed of and counted.
                        disposeTask(localId);
                        app.ga.trackDownload("Cancel", "Movie");
                        manageTotalTasks(cancel, false);
                    } else {
                        TLog.d(this, "Command is not found, so update album status");
                        updateAlbumStatus(localId, 0);
                    }
                }
            }
        });
    }

    @Override
    protected int findLocalIdByCommand(CommandStructure command) {
        int localId = -1;
        if ((command.commandType == 2 && command.actionType == 7)
                || (command.commandType == 14 && command.actionType == 1)){
            InternalData data = command.internalData;
            if(data!=null){
                if(data instanceof AlbumData) localId = ((AlbumData) data).getAlbumLocalId();
                else if(data instanceof DownloadMP4Data) localId = ((DownloadMP4Data) data).getLocalId();
            }
        }
        return localId;
    }

    private void updateAlbumStatus(int localId, int state){
        if(localId!=-1) {
            TLog.d(this, "Trying to update album (", localId, ") download status to ", state);
            ContentValues values = new ContentValues();
            values.put("downloadState", state);
            // Matches the album by its albumID column; a count other than 1 means that no row or
            // several rows changed.
            int i = app.getContentResolver().update(Contract.ALBUM_CONTENT_URI, values,
                    "albumID=?",
                    new String[]{String.valueOf(localId)}
            );
            if (i != 1) {
                TLog.e(this, "Failed to update album status");
                // arg1 carries the album id and arg2 the state, the layout onMessage reads for
                // what 2.
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = localId;
                msg.arg2 = state;
                uiHandler.sendMessage(msg);
            }
        }
    }

    @Override
    protected boolean onMessage(Message msg) {
        if(msg==null) return false;
        int localId;
        int progress = 0;
        int status = 0;
        // what 1 carries progress in arg2, leaves status at 0 and also feeds the notificator; what
        // 2 carries status in arg2 with progress 0. Any other what is still reported as handled.
        switch (msg.what) {
            case 1:
                localId = msg.arg1;
                progress = msg.arg2;
                app.eventBus.post(new DownloadAlbumProgressEvent(status, localId, progress));
                notificator.onProgress(localId, progress);
                break;
            case 2:
                localId = msg.arg1;
                status = msg.arg2;
                app.eventBus.post(new DownloadAlbumProgressEvent(status, localId, progress));
                break;
        }
        return true;
    }
}
