/*
 * Runs upload commands from a queue, one at a time for each executor type. New commands from
 * uploadData and ready (1), cancel (2) and fault (3) reports from commandsCallback all arrive as
 * status messages on commandHandler. The handler callback moves the queue work onto
 * serviceExecutor, which updates the queue, frees the executor of a finished command and starts
 * the next queued command for that executor type. A 10-second timer polls executor types 1001,
 * 3003 and 4004 while periodical commands exist. Network and cellular intents switch the queue
 * between states 0 and 2. The queue is created and released on serviceExecutor, and most code that
 * touches it runs there as well.
 */
package ru.cyvavo.together.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.List;
import java.util.concurrent.Executor;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.CommandRunner;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.events.manager.upload.UploadDataEvent;
import ru.cyvavo.together.manager.DataUploadQueue;
import ru.cyvavo.together.model.gson.CommandStructure;
import ru.cyvavo.together.utils.dataupload.DataUploadUtil;

public class TogetherUploadService extends Service {

    public static final String INTENT_TYPE = "intentType";
    public static final int INTENT_TYPE_NETWORK = 111;
    public static final int INTENT_TYPE_CELLULAR = 222;
    public static final String INTENT_EXTRA_CONNECTED = "isConnected";
    public static final String INTENT_EXTRA_WIFI = "isWiFi";
    public static final String INTENT_EXTRA_USE_CELLULAR = "useCellular";

    private final IBinder mBinder = new LocalBinder();
    private DataUploadQueue queue;

    private CommandRunner commandRunner = CommandRunner.getInstance();
    /**
     * This executor comes from the shared CommandRunner singleton, so other users of the runner
     * share it with this service.
     */
    private Executor serviceExecutor = commandRunner.getServiceExecutor();

    private Handler timerHandler;
    /**
     * The timer reschedules itself every 10000 ms on timerHandler. Only forcePeriodicalChecks
     * starts it, and forcePeriodicalChecks or release stop it.
     */
    private Runnable timerHandlerCallback = new Runnable() {
        @Override
        public void run() {
            TLog.d(TogetherUploadService.this, "Service check timer");
            checkForPeriodicalCommands();
            timerHandler.postDelayed(this, 10000);
        }
    };

    private Handler commandHandler;
    /**
     * The Handler is built in onCreate without a Looper, so this callback runs on the service's
     * main thread.
     */
    private Handler.Callback commandHandlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            final IUploadCommand cmd = (IUploadCommand) msg.obj;
            final int status = msg.what;

            // The queue changes and the start of the next command are moved off the handler
            // thread. They run in the order the messages arrive, on serviceExecutor.
            serviceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    switch (status) {
                        case 1:
                            // A ready command that may be delayed stays queued at priority 3. If
                            // its last priority was 4 (started again after a delay), it goes to 5
                            // instead. Otherwise it is removed.
                            if (cmd.getCanBeDelayed()) {
                                int newPriority = 3;
                                if (queue.getLastCommandPriority(cmd.getCommandId()) == 4) {
                                    newPriority = 5;
                                }
                                queue.changeCommandPriority(cmd, newPriority);
                            } else {
                                queue.removeCommand(cmd);
                            }
                            break;
                        case 2:
                        case 3:
                            queue.removeCommand(cmd);
                            break;
                        case 4:
                            queue.addToQueue(cmd);
                            break;
                        default:
                            break;
                    }
                    // Status 4 is a new command from uploadData, which never held an executor, so
                    // there is nothing to free. startNextCommand still runs, so the new command
                    // starts at once if its executor is idle.
                    if (status != 4) {
                        commandRunner.freeExecutor(cmd.getCommandDataType());
                    }
                    startNextCommand(cmd.getCommandDataType());
                }
            });

            //Send Event to UI Thread. Other threads probably do not require this event
            UploadDataEvent event = DataUploadUtil.getEventForCommand(cmd, status);
            // The event is posted on the handler's thread. New-command messages (status 4) never
            // produce an event.
            if (event != null && status != 4) {
                TogetherApplication.getInstance().eventBus.post(event);
            }

            // Returning false lets Handler.handleMessage run as well. For a plain Handler that
            // method does nothing.
            return false;
        }
    };

    //GLOBAL PROGRESS CALLBACK
    protected UploadCommandStatusCallback commandsCallback = new UploadCommandStatusCallback() {

        // Each callback turns a command outcome into a status code for the handler: ready 1, fault
        // 3, cancel 2. onProgress only logs.
        @Override
        public void onReady(IUploadCommand cmd) {
            TLog.d(this, "On Command execution Ready. Status Ready");
            sendCommandStatus(1, cmd);
        }

        @Override
        public void onFault(IUploadCommand cmd) {
            TLog.w(this, "On Command execution Ready. Status Fault");
            sendCommandStatus(3, cmd);
        }

        @Override
        public void onCancel(IUploadCommand cmd) {
            TLog.d(this, "On Command execution Ready. Status Canceled");
            sendCommandStatus(2, cmd);
        }

        @Override
        public void onProgress(IUploadCommand cmd) {
            TLog.d(this, "On Command execution Progress");
        }
    };

    private void startNextCommand(int commandDataType) {
        // The busy check uses the data type. exceptPeriodical is true, so periodical commands are
        // started only through the timer path.
        if (!commandRunner.isExecutorBusy(commandDataType)) {
            Integer executorType = commandRunner.getExecutorType(commandDataType);
            startNextCommandByExecutorType(executorType, true);
        }
    }

    private void startNextCommandByExecutorType(Integer executorType, boolean exceptPeriodical) {
        // Nothing starts when the data type has no executor mapping or the executor is already
        // running a command.
        if (executorType == null || commandRunner.isExecutorBusyByExecutorType(executorType)) {
            return;
        }
        CommandStructure nextJCommand = queue.findNextCommand(executorType, exceptPeriodical);

        if (nextJCommand != null) {
            long cmdId = nextJCommand.commandId;
            int dataType = nextJCommand.commandType;
            int actionType = nextJCommand.actionType;
            int cmdPriority = nextJCommand.priority;
            InternalData keepData = nextJCommand.internalData;
            IUploadCommand cmd = CommandsFactory.getInstance().getCommand(dataType, actionType, keepData,
                    commandsCallback);

            // If the factory returns no command, the queue entry is left unchanged and is picked
            // again on a later pass.
            if (cmd != null) {
                cmd.setCommandId(cmdId);
                // Example: a stored priority of 3 or 5 becomes 4. Any other value, such as 1,
                // becomes 2. The priority is changed before execute so that the queue marks the
                // command as started.
                int newPriority = 2;
                // previously delayed commands get a distinct in-progress priority
                if (cmdPriority == 3 || cmdPriority == 5) {
                    newPriority = 4;
                }
                queue.changeCommandPriority(cmd, newPriority);
                commandRunner.execute(cmd);
            }
        }
    }

    public void forcePeriodicalChecks(boolean decrement, boolean increment) {
        // The queue's count is moved by one, and decrement wins when both flags are set. A result
        // of zero stops the timer. Any other value removes the callback and posts it again, so
        // only one timer chain runs and the first check happens at once.
        int periodicalNum = queue.countPeriodical();

        if (decrement) {
            periodicalNum--;
        } else if (increment) {
            periodicalNum++;
        }

        if (periodicalNum == 0) {
            TLog.d(this, "Turn OFF periodical timer");
            timerHandler.removeCallbacks(timerHandlerCallback);
        } else {
            TLog.d(this, "Ensure that periodical timer is turned ON");
            timerHandler.removeCallbacks(timerHandlerCallback);
            timerHandler.post(timerHandlerCallback);
        }
    }

    protected void checkForPeriodicalCommands() {

        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // These three executor types are polled with exceptPeriodical false, so periodical
                // commands are eligible here.
                int executorType = 1001;
                startNextCommandByExecutorType(executorType, false);
                executorType = 3003;
                startNextCommandByExecutorType(executorType, false);
                executorType = 4004;
                startNextCommandByExecutorType(executorType, false);
            }
        });

    }

    private Message getMessage(int status, IUploadCommand cmd) {
        Message m = new Message();
        m.what = status;
        m.obj = cmd;
        return m;
    }

    private void sendCommandStatus(int status, final IUploadCommand cmd) {
        // commandHandler is null after release. The status is then dropped, but the executor is
        // still freed.
        Handler handler = commandHandler;
        if (handler != null) {
            handler.sendMessage(getMessage(status, cmd));
        } else {
            // After release the status has nowhere to go, but the shared runner's executor must
            // still be freed, or it stays busy for the next service.
            serviceExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    commandRunner.freeExecutor(cmd.getCommandDataType());
                }
            });
        }
    }

    public class LocalBinder extends Binder {
        public TogetherUploadService getService() {
            return TogetherUploadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        TLog.d(this, "Service Created");
        super.onCreate();
        // Both handlers are bound to the thread running onCreate, which is the main thread.
        commandHandler = new Handler(commandHandlerCallback);
        timerHandler = new Handler();

        // The queue is built on serviceExecutor, so it is null until this task runs. Tasks queued
        // later on the same executor see it.
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                queue = new DataUploadQueue();
                forcePeriodicalChecks(false, false);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TLog.d(this, "Service Command Started ");

        // START_STICKY lets the system restart the service with a null intent, so the intent is
        // checked before use.
        if (intent != null && intent.hasExtra(INTENT_TYPE)) {
            int intentType = intent.getIntExtra(INTENT_TYPE, 0);
            parseIntentByType(intent, intentType);
        }

        return START_STICKY;
    }

    //******************************************************************************************************************
    // Intent Parsers
    //******************************************************************************************************************
    private boolean isConnected;
    private boolean isWifi;
    private boolean allowUseCellular;

    /**
     * The three state flags start false. A first network intent with connected=false and
     * wifi=false matches that state and triggers no update.
     */
    private void parseIntentByType(Intent intent, int intentType) {
        if (intentType == 0) {
            TLog.e(this, "Intent type can't be empty!");
            return;
        }
        switch (intentType) {
            case INTENT_TYPE_NETWORK:

                if (intent.hasExtra(INTENT_EXTRA_CONNECTED) && intent.hasExtra(INTENT_EXTRA_WIFI)) {
                    // The defaults are never used, because both extras were checked just above.
                    boolean connected = intent.getBooleanExtra(INTENT_EXTRA_CONNECTED, isConnected);
                    boolean wifi = intent.getBooleanExtra(INTENT_EXTRA_WIFI, isWifi);

                    // Only a real change reaches the queue. A repeat of the current state does
                    // nothing.
                    if (connected != isConnected || wifi != isWifi) {
                        TLog.d(this, "Network changed");
                        isConnected = connected;
                        isWifi = wifi;
                        updateNetworkState();
                    }
                }
                break;
            case INTENT_TYPE_CELLULAR:
                if (intent.hasExtra(INTENT_EXTRA_USE_CELLULAR)) {
                    boolean cellular = intent.getBooleanExtra(INTENT_EXTRA_USE_CELLULAR, allowUseCellular);
                    if (cellular != allowUseCellular) {
                        TLog.d(this, "Use cellular changed");
                        allowUseCellular = cellular;
                        updateNetworkState();
                    }
                }
                break;
            default:
                break;
        }
    }

    //******************************************************************************************************************
    // Network State
    //******************************************************************************************************************
    private void updateNetworkState() {
        // Example: connected=true, wifi=false, allowUseCellular=false goes offline (state 0).
        // Setting allowUseCellular=true puts it online (state 2).
        if (!isConnected) {
            goOffline();
        } else if (!isWifi && !allowUseCellular) {
            goOffline();
        } else {
            goOnline();
        }
    }

    private void goOffline() {
        TLog.d(this, "Go Offline");
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                queue.setNetworkState(0);
            }
        });
    }

    private void goOnline() {
        TLog.d(this, "Go Online");
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                queue.setNetworkState(2);
                // The queue scan is queued as a separate task on the same executor, so it runs
                // after the new state is set.
                checkQueueAfterNetworkChanged();
            }
        });
    }

    private void checkQueueAfterNetworkChanged() {
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // One command is started for each free executor type, periodical ones excluded, so
                // work that waited while offline can resume.
                List<Integer> freeExecutors = commandRunner.getFreeExecutors();
                if (freeExecutors != null && freeExecutors.size() != 0) {
                    for (Integer executorType : freeExecutors) {
                        startNextCommandByExecutorType(executorType, true);
                    }
                }
            }
        });
    }

    //****************************************************************************************************************
    // PUBLIC API EXECUTOR ADDING NEW UPLOAD COMMANDS
    //****************************************************************************************************************
    public DataUploadQueue getQueue() {
        return queue;
    }

    public long uploadData(final int dataType, final int actionType, final InternalData internalData) {
        // The command is created here, on the caller's thread. It is added to the queue later,
        // when the status 4 message is handled.
        final IUploadCommand cmd = CommandsFactory.getInstance().getCommand(dataType, actionType, internalData,
                commandsCallback);
        long commandId;

        if (cmd != null) {
            commandHandler.sendMessage(getMessage(4, cmd));
            // The id is read before the queue add runs, so it is whatever the factory-built
            // command holds. The method returns -1 when the factory returns null.
            commandId = cmd.getCommandId();
        } else {
            commandId = -1;
        }

        return commandId;
    }

    @Override
    public boolean stopService(Intent name) {
        // release can run twice, from stopService and then onDestroy. The null checks on
        // timerHandler and queue keep the second call harmless.
        release();
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        TLog.d(this, "Service Destroyed ");
        release();
        super.onDestroy();
    }

    private void release() {
        // Clearing commandHandler sends later command statuses into the branch of
        // sendCommandStatus that only frees the executor.
        commandHandler = null;
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerHandlerCallback);
        }
        timerHandler = null;
        // The queue is released on serviceExecutor, after any queue tasks already waiting there.
        serviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (queue == null) {
                    return;
                }
                queue.releaseQueue();
                queue = null;
            }
        });
    }

}
