/*
 * Runs download tasks for individual records. Each public operation is queued on the shared
 * service executor. It first lets checkQueue fill commandsMap (record localId to commandId) from
 * the bound service's queue, then looks up the queued command's priority. From that it decides
 * whether to interrupt the running future, drop the command from the queue, or only write the
 * record's downloadState column. start enqueues an uploadData command carrying a RecordData and
 * stores the returned id. Progress arrives through postProgress and is turned into events and
 * notification updates in onMessage.
 */
package ru.cyvavo.together.manager.taskcontroller;

import android.content.ContentValues;
import android.os.Message;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.data.DownloadMP4Data;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.RecordData;
import ru.cyvavo.together.events.hls.UploadRecordProgressEvent;
import ru.cyvavo.together.events.sharing.DownloadResultEvent;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.CommandStructure;

public class DownloadingTasksController extends TaskControllerBase {
	
	public DownloadingTasksController() {
		super();
	}
	/**
	 * Downloading record to phone is a mix of UploadProcess and download
	 * @param localId
	 * 
	 */
	@Override
	public void start(final int localId, final boolean replace) {
		serviceExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// -1 is the same "no record" value that findLocalIdByCommand returns.
				if (localId != -1 && commandsMap != null) {
					TLog.d(this, "Ask for download record ", localId);
					
					// The map is filled before indexOfKey, so a command already in the queue for
					// this record is found and a second one is not enqueued.
					checkQueue();
					if (commandsMap.indexOfKey(localId) < 0) {
						// When the service is not bound, nothing is written or enqueued.
						if (app.getBound()) {
							updateRecordStatus(localId, 3);
							// The pair 1 and 7 matches the first commandType/actionType pair
							// accepted by findLocalIdByCommand, so initCommandsMap can later map
							// this command back to localId from its RecordData.
							long newCommandId = app.acquireBinding().uploadData(1, 7, new RecordData(localId, null, false));
							app.releaseBinding();
					
							// An id of 0 means no command was created; 0 is also the "none" value
							// that findCommandId returns.
							if (newCommandId != 0) {				
								app.ga.trackDownload("Add", "Single Record");
								
								// adding command
								commandsMap.append(localId, newCommandId);
								// With taskDelayed set, the notificator total becomes
								// countPeriodical() + 1, so 2 queued tasks are shown as 3.
								manageTotalTasks(false, true);
								TLog.d(this, "New command for download was successfully added for", localId);
							}
						}
					} else {
						TLog.d(this, "Download task for record", localId, "already exists in map");
					}						
				}
			}
		});
	}
	
	/**
	 * Binds another command id to the record.
	 * @param localId
	 * @param commandId
	 */
	public void switchDownloadCommand(final int localId, final long commandId) {
		serviceExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (localId != -1 && commandId != 0 && commandsMap != null) {
					TLog.d(this, "Switch download command for localId", localId, " new commandId", commandId);
					
					checkQueue();
					// Unlike append in start, put replaces the commandId already stored for this
					// record, or adds one if none exists.
					commandsMap.put(localId, commandId);
				}
			}
		});
	}
	
	@Override
	public void onFinish(final int localId) {
		serviceExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				TLog.d(this, "Finish download process for " + localId);
				
				app.ga.trackDownload("Finish", "Single Record");
				
				// update UI
				app.eventBus.post(new DownloadResultEvent(1, localId, 33));
				
				// The map is loaded before the entry is deleted, so a later first-time fill cannot
				// run after the deletion.
				checkQueue();
				disposeTask(localId);
				
				// With taskCompleted set, the total shown is countPeriodical() - 1.
				manageTotalTasks(true, false);
			}
		});
	}

	@Override
	public void onError(int localId, int messageResourceId) {
		// An error takes the same path as a cancel, so the record's status is reset to 0.
		remove(localId);
	}

	@Override
	public void pause(final int localId, boolean byUser) {
		serviceExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (localId != -1 && commandsMap != null) {
					
					
					TLog.d(this, "Pause downloading task for record", localId);
					
					app.ga.trackDownload("Pause", "Single Record");
					
					// A missing map entry gives 0, and findCommand skips 0 and returns null, which
					// leads to the not-found branch.
					long commandId = findCommandId(localId);
					CommandStructure cmd = findCommand(commandId);
					
					boolean changeState = false;
					
					if (cmd != null) {
						// Priorities 2 and 4 are treated as running; passing true to smartCancel
						// asks for the task to be delayed rather than dropped.
						if (cmd.priority == 2 || cmd.priority == 4) {
							TLog.d(this, "The command is executing.");
							
							interruptCommand(cmd.commandType, commandId, true);
							changeState = true;
						} else if (cmd.priority == 3 || cmd.priority == 5 || cmd.priority == 1) {
							TLog.d(this, "The command is in delayed or not started state");
							changeState = true;
						}
					} else {
						TLog.d(this, "Command is not found, so change status");
						changeState = true;
					}
					
					if (changeState) {
						// Status 5 is written even when no command exists, so the record always
						// shows as paused.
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
					
					
					TLog.d(this, "Resume downloading task for record", localId);
					
					app.ga.trackDownload("Resume", "Single Record");
					
					long commandId = findCommandId(localId);
					CommandStructure cmd = findCommand(commandId);
					
					boolean changeState = false;
					
					if (cmd != null) {
						// Only priorities 3 and 5, the ones pause leaves a delayed command in, can
						// be resumed. A running command (2 or 4) is only logged and its status is
						// kept.
						if (cmd.priority == 3 || cmd.priority == 5) {
							TLog.d(this, "The command is in delayed state");
							changeState = true;
						} else {
							TLog.e(this, "Command is in the wrong priority ", cmd.priority);
						}
					} else {
						TLog.d(this, "Command is not found, so behave like start download");						
						// start queues another runnable on the executor, so the new command is
						// added after this one returns.
						start(localId, false);
					}
					
					if (changeState) {
						updateRecordStatus(localId, 3);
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
					TLog.d(this, "Remove downloading task for record", localId);
					
					boolean decrement = false;
					
					long commandId = findCommandId(localId);
					CommandStructure cmd = findCommand(commandId);
					if (cmd != null) {
						if (cmd.priority == 2 || cmd.priority == 4) {
							TLog.d(this, "The command is executing.");
							
							// false asks for removal. Setting decrement makes manageTotalTasks
							// subtract one from the count.
							interruptCommand(cmd.commandType, commandId, false);
							decrement = true;
							updateRecordStatus(localId, 0);
						} else if (cmd.priority == 3 || cmd.priority == 5) {
							TLog.d(this, "The command is in delayed state");
							// A delayed command has no running future, so it is removed straight
							// from the queue. With both flags false, the total is only recounted.
							removeCommandFromQueue(commandId);
							decrement = false;
							updateRecordStatus(localId, 0);
						}
							
						// The entry is disposed for any command that is found, including priority
						// 1, whose status is left unchanged.
						disposeTask(localId);
						
						app.ga.trackDownload("Cancel", "Single Record");
						
						manageTotalTasks(decrement, false);
					} else {
						TLog.d(this, "Command is not found, so update record status");
						updateRecordStatus(localId, 0);
					}				
				}		
			} 		
		});
	}
	
	private void updateRecordStatus(int localId, int status) {
		if (localId != -1) {
			TLog.d(DownloadingTasksController.this, "Trying to update record (", localId, ") download status to ", status);
			ContentValues values = new ContentValues();
			
			values.put("downloadState", status);			
			// Exactly one row is expected for recordID; 0 or several affected rows are only
			// logged.
			int affectedRows = app.getContentResolver().update(Contract.RECORD_CONTENT_URI, values, "recordID=?", new String[]{String.valueOf(localId)});

			if (affectedRows != 1) {
				TLog.e(DownloadingTasksController.this, "Failed to update record status");					
			}
		}
	}

	@Override
	protected int findLocalIdByCommand(CommandStructure cmdItem) {
		int localId = -1;
		// The first pair is what start enqueues; a command of either pair can carry a RecordData
		// or a DownloadMP4Data.
		if ((cmdItem.commandType == 1 && cmdItem.actionType == 7) || 
				(cmdItem.commandType == 14 && cmdItem.actionType == 1)) {
			InternalData internalData = cmdItem.internalData;
			if (internalData != null) {
				if (internalData instanceof RecordData) {
					RecordData data = (RecordData) internalData;
					localId = data.getRecordId();
				} else if (internalData instanceof DownloadMP4Data) {
					DownloadMP4Data data = (DownloadMP4Data) internalData;
					localId = data.getLocalId();
				}
			}
		}

		return localId;
	}

	@Override
	protected boolean onMessage(Message msg) {
		boolean handled = true;
		if (msg != null) {
			switch (msg.what) {
				// arg1 and arg2 carry the localId and progress as packed by postProgress; any
				// other what value still returns true.
				case TaskControllerBase.MSG_PROGRESS:	{
					int localId = msg.arg1;
					int progress = msg.arg2;
					app.eventBus.post(new UploadRecordProgressEvent(localId, progress));
					notificator.onProgress(localId, progress);
					
					break;
				}
			}
		} else {
			// Only a null message is reported as unhandled.
			handled = false;
		}
		return handled;
	}
}
