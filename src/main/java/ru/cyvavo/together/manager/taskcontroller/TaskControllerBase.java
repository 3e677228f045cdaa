package ru.cyvavo.together.manager.taskcontroller;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import java.util.List;
import java.util.concurrent.Executor;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.CommandRunner;
import ru.cyvavo.together.manager.DataUploadQueue;
import ru.cyvavo.together.manager.notify.LoadingTasksNotificator;
import ru.cyvavo.together.model.gson.CommandStructure;
import ru.cyvavo.together.service.executors.FutureTaskWrapper;

/**
 * Keeps a localId-to-commandId map, built lazily from the service's upload queue the first time
 * the queue can be read.
 */
public abstract class TaskControllerBase {

	protected static final int MSG_PROGRESS = 1;
	protected static final int MSG_STATUS = 2;
	
	
	protected TogetherApplication app = TogetherApplication.getInstance();
	protected CommandRunner commandRunner = CommandRunner.getInstance();
	protected LoadingTasksNotificator notificator = new LoadingTasksNotificator();
	protected Executor serviceExecutor = commandRunner.getServiceExecutor();
	
	private boolean mapInitialized;
	
	private Handler.Callback uiCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			return onMessage(msg);
		}
	};
	
	/**
	 * Key is localId, value is commandId
	 */
	protected SparseArray<Long> commandsMap = new SparseArray<Long>();
	/**
	 * A Handler built without a Looper uses the constructing thread's Looper. That thread must
	 * have one, and progress messages are delivered there.
	 */
	protected Handler uiHandler = new Handler(uiCallback);
	
	public TaskControllerBase() {
		TogetherApplication.getInstance().acquireBinding();
	}
	
	
	/**
	 * Abstract. Start the task
	 * @param localId
	 */
	public abstract void start(int localId, boolean isServiceTask);
	/**
	 * Abstract. Called when this particular task has finished.
	 * @param localId
	 */
	public abstract void onFinish(int localId);
	
	public abstract void onError(int localId, int reason);
	
	public abstract void pause(int localId, boolean isServiceTask);
	
	public abstract void resume(int localId);
	
	public abstract void remove(int localId);
	/**
	 * All publicly available methods should execute inside serviceExecutor
	 */
	
	/**
	 * Call to pause all tasks.
	 */
	public void pauseAll() {
		serviceExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (commandsMap != null) {
					TLog.d(this, "Pause all");
					
					checkQueue();
					
					if (commandsMap.size() == 0) {
						TLog.d(this, "Nothing to pause");
					} else {
						int localId;
						// pause, resume and remove each queue a new executor task. This loop only
						// schedules them, so entries deleted by remove do not shift indices while
						// it runs.
						for (int i = 0; i < commandsMap.size(); i++) {
							localId = commandsMap.keyAt(i);
							if (localId != -1) {
								pause(localId, true);
							}
						}
					}					
				}				
			}
		});
	}
	
	public void resumeAll() {
		serviceExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (commandsMap != null) {
					TLog.d(this, "Resume all");
					
					checkQueue();
					
					if (commandsMap.size() == 0) {
						TLog.d(this, "Nothing to resume");
					} else {
						int localId;
						for (int i = 0; i < commandsMap.size(); i++) {
							localId = commandsMap.keyAt(i);
							if (localId != -1) {
								resume(localId);
							}
						}
					}					
				}				
			}
		});
	}
	
	public void cancelAll() {
		serviceExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (commandsMap != null) {
					TLog.d(this, "Cancel all");
					
					checkQueue();
					
					if (commandsMap.size() == 0) {
						TLog.d(this, "Nothing to cancel");
					} else {
						int localId;
						for (int i = 0; i < commandsMap.size(); i++) {
							localId = commandsMap.keyAt(i);
							if (localId != -1) {
								remove(localId);
							}
						}
					}					
				}				
			}
		});
	}	
	
	/**
	 * Handles messages from background thread, which contains progress data
	 * @param msg
	 * @return true, if message was handled, false otherwise.
	 */
	protected boolean onMessage(Message msg) {
		return false;
	}
	
	/**
	 * Finds the localId in the command. Some commands do not concerns records. 
	 * @param cmdItem
	 * @return -1 if command do not concern any record (or there is an error).
	 */
	protected abstract int findLocalIdByCommand(CommandStructure cmdItem);
	
	/**
	 * The only method that posts messages to ui
	 * @param localId
	 * @param progress
	 */
	public void postProgress(int localId, int progress) {
		// The only producer of MSG_PROGRESS: arg1 is localId and arg2 is progress.
		Message msg = new Message();
		msg.what = MSG_PROGRESS;
		msg.arg1 = localId;
		msg.arg2 = progress;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Updates number of total tasks in the notificator and forces periodical checks
	 * @param taskCompleted
	 * @param taskDelayed
	 */
	protected void manageTotalTasks(boolean taskCompleted, boolean taskDelayed) {
		// Total is the queue's periodical count, moved by one. For example, 4 becomes 3 when
		// completed or 5 when delayed. taskCompleted wins if both flags are set.
		DataUploadQueue queue = getQueue();
		if (queue != null) {
			int totalTasks = queue.countPeriodical();
			if (taskCompleted) {
				totalTasks--;
			} else if (taskDelayed) {
				totalTasks++;
			}
			
			notificator.updateTotal(totalTasks);
		}
		
		// Periodical checks are forced whenever bound, even if the queue could not be read.
		if (TogetherApplication.getInstance().getBound()) {
			TogetherApplication.getInstance().acquireBinding().forcePeriodicalChecks(taskCompleted, taskDelayed);
			TogetherApplication.getInstance().releaseBinding();
		}
	}
	
	/**
	 * Fills the commands map from the queue, if it was not done yet.
	 */
	protected void checkQueue() {
		// The flag is set only when a queue was obtained. While unbound, every call tries again.
		if (!mapInitialized) {
			getQueue();
		}
	}
	
	protected DataUploadQueue getQueue() {
		DataUploadQueue queue = null;
		if (TogetherApplication.getInstance().getBound()) {
			queue = TogetherApplication.getInstance().acquireBinding().getQueue();
			TogetherApplication.getInstance().releaseBinding();
		}
		
		// Any call to getQueue can fill the map the first time it succeeds.
		if (!mapInitialized) {
			initCommandsMap(queue);
		}
		
		return queue;
	}

	private void initCommandsMap(DataUploadQueue queue) {
		TLog.d(TaskControllerBase.this, "Go through the queue and initially fill the map");
		
		if (queue != null) {
			List<CommandStructure> commandsCopy = queue.getCommands();
			
			if (commandsCopy != null && commandsCopy.size() != 0) {
				for(CommandStructure cmdItem : commandsCopy) {
					// Commands with a non-positive id or no record are skipped. For a repeated
					// localId, the later command replaces the earlier one.
					if (cmdItem != null && cmdItem.commandId > 0) {
						int localId = findLocalIdByCommand(cmdItem);
						
						if (localId != -1) {
							commandsMap.append(localId, cmdItem.commandId);
						}
					}
				}
				mapInitialized = true;
			} else {
				// An empty queue still marks the map as initialized, so it is not scanned again.
				mapInitialized = true;
			}
		}
	}

	protected CommandStructure findCommand(long commandId) {
		DataUploadQueue queue = getQueue();

		CommandStructure cmd = null;
		// Id 0 means no command, and null is returned.
		if (commandId != 0 && queue != null) {
			cmd = queue.findCommandById(commandId);
		}
		return cmd;
	}	
	
	/**
	 * Finds commandId of the task for the record.
	 * @param localId
	 * @return commandId, 0 if no such command exists
	 */
	protected long findCommandId(int localId) {
		checkQueue();

		long commandId = 0;
		if (commandsMap != null) {
			if (commandsMap.indexOfKey(localId) >= 0) {
				commandId = commandsMap.get(localId);
			}
		}
		return commandId;
	}	
	
	/**
	 * 
	 * @param cmdType
	 * @param commandId
	 * @param interruptionIntention true, when we know we need to delay task, false -- if the task for removal
	 */
	protected void interruptCommand(int cmdType, long commandId, boolean interruptionIntention) {
		// Every running future whose task id equals commandId is cancelled. true asks for a delay,
		// false for removal.
		SparseArray<FutureTaskWrapper> futures = commandRunner.getUploadFutures();
			
		if (futures != null && futures.size() != 0) {
			FutureTaskWrapper futureTaskWrapper;
			for(int i = 0; i < futures.size(); i++) {
				futureTaskWrapper = futures.valueAt(i);				
				if (futureTaskWrapper != null && futureTaskWrapper.getTaskId() == commandId) {
					TLog.d(TaskControllerBase.this, "Found Future for the command. Trying to interrupt. Should delay:", interruptionIntention);
					futureTaskWrapper.smartCancel(interruptionIntention);
				}
			}
		}	
	}	

	protected void removeCommandFromQueue(long commandId) {
		DataUploadQueue queue = getQueue();
		// Id 0 or an unreadable queue leaves the queue untouched.
		if (commandId != 0 && queue != null) {
			queue.removeCommandById(commandId);
		}
	}	

	/**
	 * Removes record from commands map
	 * @param localId
	 */
	protected void disposeTask(int localId) {
		if (localId != -1 && commandsMap != null) {
			// The deletion is made while holding the map's monitor.
			synchronized(commandsMap) {
				if (commandsMap.indexOfKey(localId) >= 0) {
					commandsMap.delete(localId);
				}				
			}	
		}			
	}
}
