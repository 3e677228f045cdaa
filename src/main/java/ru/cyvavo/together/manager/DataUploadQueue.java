/*
 * Keeps a queue of upload commands that survives restarts. The commands are stored as a JSON list
 * in the app's private file storage, and each one is also mirrored in a map keyed by command id.
 * The constructor loads the file, and the whole file is rewritten after every add, priority change
 * or removal. Callers pick work through findNextCommand, which checks with CommandRunner whether
 * the executor type is free and which executor a command's data type needs, then scans the list by
 * priority. The scan takes either only periodical or only non-periodical commands, as listed by
 * CommandsFactory. releaseQueue saves the queue and drops both collections, which ends use of the
 * instance.
 */
package ru.cyvavo.together.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.CommandRunner;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.model.gson.CommandStructure;

public class DataUploadQueue {

    /**
     * Priorities act as the states of a command. On load, initCommandsMap turns the running states
     * (2 and 4) back into the waiting states (1 and 3).
     */
    public static final int PRIORITY_NOT_STARTED = 1;
    public static final int PRIORITY_NOW_EXECUTING = 2;
    public static final int PRIORITY_DELAYED = 3;
    public static final int PRIORITY_EXECUTING_AGAIN = 4; //нужно выполняться снова после периода блокировки
    public static final int PRIORITY_DELAYED_SEVERAL_TIMES = 5; //задержана на целый цикл несколько раз

    protected static final String FILE_NAME = "commandsQueue.json";

    private CommandRunner commandRunner = CommandRunner.getInstance();
    /**
     * Starts at 0, so until setNetworkState is called with 2, only not-started commands are ever
     * picked.
     */
    private int currentNetworkState = 0;
    /**
     * Limits loadQueue's recovery, so a failing parse clears the file and reloads at most once per
     * call.
     */
    private boolean queueReloadedOnce = false;

    /**
     * A type token is needed because the generic list type is erased at runtime. The same type is
     * used for both reading and writing the file.
     */
    private static Type serializationType = new TypeToken<List<CommandStructure>>() {}.getType();

    private List<CommandStructure> commands = new ArrayList<CommandStructure>();
    /**
     * Holds the same CommandStructure objects as the list, so a priority changed through the map
     * shows up in the list that gets saved.
     */
    private Map<Long, CommandStructure> commandIdMap = new HashMap<Long, CommandStructure>();

    private Gson gson = TogetherApplication.getInstance().gson;

    @SuppressLint("UseSparseArrays")
    public DataUploadQueue() {
        loadQueue();
    }

    public CommandStructure findNextCommand(int executorType, boolean exceptPeriodical) {
        CommandStructure cmd = null;
        if(commands == null || commands.size() == 0) {
            return cmd;
        }
        if(commandRunner.isExecutorBusyByExecutorType(executorType)) {
            //выполнение комманд пока невозможно
            return cmd;
        }

        // The first pass only looks at not-started commands, so delayed commands run only when no
        // fresh command fits this executor.
        Integer[] priorities = {
                PRIORITY_NOT_STARTED
        };
        cmd = findNextCommandByPriority(executorType, priorities, exceptPeriodical);

        //отложенные комманды выполняются только при состоянии сети 2
        if(cmd == null && currentNetworkState == 2) {
            Integer[] delayedPrties = {
                    PRIORITY_DELAYED,
                    PRIORITY_DELAYED_SEVERAL_TIMES
            };
            cmd = findNextCommandByPriority(executorType, delayedPrties, exceptPeriodical);
        }
        if(cmd != null) {
            TLog.d(this, "Next command: ", gson.toJson(cmd,CommandStructure.class));
        }
        return cmd;
    }

    /**
     * Returns the first command, in list order, whose priority is among the given ones and whose
     * data type maps to this executor type. With exceptPeriodical true, a command whose type and
     * action pair is excluded is skipped; with false, only such commands are returned.
     */
    private CommandStructure findNextCommandByPriority(int executorType, Integer[] priorities, boolean exceptPeriodical) {
        CommandStructure nextCommand = null;
        if(commands == null || commands.size() == 0) {
            return nextCommand;
        }
        // Executor type 0 is treated as no executor, so nothing is returned for it.
        if(executorType == 0 || priorities == null || priorities.length == 0) {
            return nextCommand;
        }
        if(commandRunner.isExecutorBusyByExecutorType(executorType)) {
            //выполнение комманд пока невозможно
            return nextCommand;
        }

        //исключать из выполнения периодические комманды
        List<Point> excluded = CommandsFactory.getInstance().getPeriodicalCommandTypes();

        // Arrays.asList keeps the boxed Integers, so indexOf matches the command's priority by
        // equals.
        List<Integer> prtyList = Arrays.asList(priorities);
        try {
            // If another thread changes the list during this loop, the exception is caught and
            // logged. nextCommand is only set just before break, so the caller gets null and no
            // command this round.
            for (CommandStructure jCommand : commands) {
                int dataType = jCommand.commandType;
                int priority = jCommand.priority;
                if(prtyList.indexOf(priority) != -1) {
                    Integer necessaryExecutortype = commandRunner.getExecutorType(dataType);
                    // The null check comes before the unboxed comparison, so a data type with no
                    // executor is never picked.
                    if(necessaryExecutortype != null && necessaryExecutortype == executorType) {
                        boolean inExcluded = doesCommandMatchExcluded(jCommand, excluded);
                        if(exceptPeriodical && inExcluded) {
                            continue; //исключить периодические комманды
                        }
                        if(!exceptPeriodical && !inExcluded) {
                            continue; //пропустить все кроме периодических комманд
                        }
                        nextCommand = jCommand;
                        break;
                    }
                }
            }
        }catch(ConcurrentModificationException e) {
            TLog.e(this, "findNextCommandByPriority failed. ", e.getMessage());
        }
        return nextCommand;
    }

    /**
     * Scans the list rather than the map and returns the first match. An id of -1 means no
     * command.
     */
    public synchronized CommandStructure findCommandById(long commandId) {
        CommandStructure cmd = null;
        if(commandId == -1) {
            return cmd;
        }
        if(commands == null || commands.size() == 0) {
            return cmd;
        }
        for(CommandStructure commandData : commands) {
            if(commandData.commandId == commandId) {
                cmd = commandData;
                break;
            }
        }
        return cmd;
    }

    /**
     * Matches only when both the command type and the action type equal an excluded pair. A null
     * or empty list matches nothing.
     */
    private boolean doesCommandMatchExcluded(CommandStructure jCommand, List<Point> excludedList) {
        boolean matched = false;
        if(excludedList == null || excludedList.size() == 0) {
            return matched;
        }

        int dataType = jCommand.commandType;
        int actionType = jCommand.actionType;
        for(Point excludePoint : excludedList) {
            if(dataType == excludePoint.x && actionType == excludePoint.y) {
                matched = true;
                break;
            }
        }

        return matched;
    }

    public void setNetworkState(int state) {
        currentNetworkState = state;
    }

    public void addToQueue(IUploadCommand cmd) {
        addToQueueWithPriority(cmd, PRIORITY_NOT_STARTED);
    }

    /**
     * Priority 0 means no state, so such a command is not queued. Any exception from the command's
     * getters or from saving is logged and not passed on, so the caller cannot tell the add
     * failed.
     */
    private void addToQueueWithPriority(IUploadCommand cmd, int priority) {
        if(priority == 0)
            return;

        try {
            //create data structure for storing command internal data
            CommandStructure cmdInstanceData = new CommandStructure();
            cmdInstanceData.priority = priority;
            cmdInstanceData.commandId = cmd.getCommandId();
            cmdInstanceData.commandType = cmd.getCommandDataType();
            cmdInstanceData.actionType = cmd.getCommandActionType();
            cmdInstanceData.internalData = cmd.getInternalData();

            commands.add(cmdInstanceData);
            // A repeated id replaces the map entry, while the list gains a second element.
            commandIdMap.put(cmd.getCommandId(), cmdInstanceData);

            TLog.d(this, "Add Command to queue: " + cmdInstanceData);
            saveQueue();
        } catch (Exception e) {
            TLog.e(this, "Error when save command to queue: "+e.getMessage());
        }
    }

    /**
     * An unknown id is added with the new priority instead. When the list is empty, the method
     * returns before that, so nothing is added.
     */
    public void changeCommandPriority(IUploadCommand cmd, int newPriority) {
        if(commands == null || commands.size() == 0) {
            return;
        }
        long cmdId = cmd.getCommandId();
        TLog.d(this, "Change command ", cmdId, " priority ", newPriority);

        if(commandIdMap.containsKey(cmdId)) {
            CommandStructure jCommand = commandIdMap.get(cmdId);
            if(jCommand != null) {
                jCommand.priority = newPriority;
                // Only the delayed states copy internalData, so a delayed command is reloaded with
                // its latest data.
                if(newPriority == PRIORITY_DELAYED || newPriority == PRIORITY_DELAYED_SEVERAL_TIMES) {
                    //set last internal data of the command for restoring it after
                    jCommand.internalData = cmd.getInternalData();
                }
                saveQueue();
            }
        } else {
            //some command was deleted or changed (priority) runtime. add current command.
            addToQueueWithPriority(cmd, newPriority);
        }
    }

    public void removeCommand(IUploadCommand cmd) {
        long cmdId = cmd.getCommandId();
        removeCommandById(cmdId);
    }

    /**
     * -1 is the no-command id. The object held in the map is removed from the list, then the key
     * is removed and the file saved. An unknown id changes nothing and saves nothing.
     */
    public void removeCommandById(long cmdId) {
        if(cmdId == -1) {
            return;
        }
        TLog.d(this, "Remove command from map ", cmdId);
        if(commandIdMap.containsKey(cmdId)) {
            CommandStructure cmdFromMap = commandIdMap.get(cmdId);
            if(commands != null && commands.size() != 0) {
                boolean success = commands.remove(cmdFromMap);
                TLog.d(this, "Command removed", success);
            }
            commandIdMap.remove(cmdId);
            saveQueue();
        }
    }

    /**
     * Returns 0 when the id is 0, unknown, or stored with priority 0, so 0 reads as "no known
     * state".
     */
    public int getLastCommandPriority(long commandId) {
        int priority = 0;
        CommandStructure cmd = getCommandByID(commandId);
        if(cmd != null) {
            if(cmd.priority != 0) {
                priority = cmd.priority;
            }
        }
        return priority;
    }

    private CommandStructure getCommandByID(long commandId) {
        CommandStructure cmd = null;
        if(commandId != 0 && commandIdMap != null) {
            cmd = commandIdMap.get(commandId);
        }
        return cmd;
    }

    /**
     * Saves before nulling the fields, so the last state reaches the file. Later calls that check
     * commands for null return early.
     */
    public void releaseQueue() {
        saveQueue();
        commands = null;
        commandIdMap.clear();
        commandIdMap = null;
    }

    /**
     * Reads the file byte by byte into a buffer, decodes it with the platform default charset, and
     * parses it with Gson. On first launch the missing file raises an IOException, which is only
     * logged, and the list keeps its empty initial value. Any other error, such as malformed JSON,
     * empties the file and loads once more.
     */
    protected void loadQueue() {
        TLog.d(this, "Load queue...");
        try {
            FileInputStream fis = TogetherApplication.getInstance().openFileInput(FILE_NAME);

            ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();

            int readByte;
            while((readByte = fis.read()) != -1) {
                byteOutStream.write(readByte);
            }

            fis.close();
            byteOutStream.flush();
            byteOutStream.close();

            byte[] retrievedStringData = byteOutStream.toByteArray();
            String originalJson = new String(retrievedStringData);
            TLog.d(this, "Original queue json ", originalJson);
            // Gson yields null for empty content, as after clearQueue, so the next check swaps in
            // an empty list.
            commands = gson.fromJson(originalJson, serializationType);
            if(commands == null) {
                commands = new ArrayList<CommandStructure>();
            }
            //map commands to their id-s to easily find objects
            initCommandsMap();
        } catch(IOException e) {
            TLog.e(this, "IOError when load queue: "+e.getMessage());
        } catch(Exception e) {
            TLog.e(this, "Error when load queue: "+e.getMessage());

            if(!queueReloadedOnce) {
                queueReloadedOnce = true;
                clearQueue();
                loadQueue();
            }
        }
        // Reset here so that a later call can recover again.
        queueReloadedOnce = false;
        TLog.d(this, "Queue load complete");
    }

    /**
     * Entries that are null or have id 0 stay in the list but get no map entry. For example, a
     * command saved while at priority 2 comes back as 1, and one at 4 comes back as 3, so it can
     * be picked again.
     */
    private void initCommandsMap() {
        if(commands != null && commands.size() != 0) {
            for(CommandStructure commandItem : commands) {
                if(commandItem == null || commandItem.commandId == 0) {
                    continue;
                }
                //если комманда находилась в состоянии выполнения при закрытии приложения, то нужно вернуть ее в состояние до выполнения.
                if (commandItem.priority == DataUploadQueue.PRIORITY_NOW_EXECUTING) {
                    commandItem.priority = DataUploadQueue.PRIORITY_NOT_STARTED;
                } else if (commandItem.priority == DataUploadQueue.PRIORITY_EXECUTING_AGAIN) {
                    commandItem.priority = DataUploadQueue.PRIORITY_DELAYED;
                }
                commandIdMap.put(commandItem.commandId, commandItem);
            }
        }
    }

    /**
     * Counts entries matching a fixed set of command types, or command type and action type pairs.
     * Entries that are null or have id 0 are ignored.
     */
    public int countPeriodical() {
        int count = 0;
        if(commands == null || commands.size() == 0) {
            return count;
        }
        for(CommandStructure commandItem : commands) {
            if(commandItem == null || commandItem.commandId == 0) {
                continue;
            }
            if(commandItem.commandType == 5 || commandItem.commandType == 15
                    || commandItem.commandType == 14
                    || (commandItem.commandType == 1 && commandItem.actionType == 7)
                    || (commandItem.commandType == 2 && commandItem.actionType == 7)) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Synchronized on the instance, the same lock as findCommandById. MODE_PRIVATE truncates the
     * file before writing, so when commands is null the file is left empty. A concurrent change
     * during serialization skips this save; the next save writes the whole list.
     */
    protected synchronized void saveQueue() {
        TLog.d(this, "save queue...");

        try {
            FileOutputStream fos = TogetherApplication.getInstance().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            try {
                if(commands != null) {
                    String coms = gson.toJson(commands, serializationType);
                    fos.write(coms.getBytes());
                }
            } finally {
                fos.close();
            }
        } catch(IOException e) {
            TLog.e(this, "Error when saving queue to memory: "+e.getMessage());
        } catch(ConcurrentModificationException e) {
            //происходит когда, например, добавляется комманда. Поэтому проще не сохранять очередь, это будет сделано потом.
            TLog.e(this, "CuncurentModification saving queue. Let queue be saved the next time. ", e.getMessage());
        } catch (OutOfMemoryError e) {
            TLog.e(this,"Out of memory raised after saving queue");
        }
    }

    /**
     * Truncates the file, empties the map, and gives the list a fresh empty instance when it is
     * not null.
     */
    private void clearQueue() {
        TLog.d(this, "clear queue...");

        try {
            FileOutputStream fos = TogetherApplication.getInstance().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            fos.write(("").getBytes());
            fos.close();
        } catch(IOException e) {
            TLog.e(this, "Can't clear queue: ", e.getMessage());
        }
        if(commandIdMap != null) {
            commandIdMap.clear();
        }
        if(commands != null) {
            commands = new ArrayList<CommandStructure>();
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by callers skip the map and the file.
     */
    public List<CommandStructure> getCommands() {
        return commands;
    }

}
