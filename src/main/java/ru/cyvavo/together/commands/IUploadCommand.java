/*
 * Contract for a runnable command built by CommandsFactory. It exposes its two type codes, state
 * flags, start delay, internal data and id, and can be wrapped as a future task or killed.
 */
package ru.cyvavo.together.commands;

import java.util.concurrent.RunnableFuture;

import ru.cyvavo.together.commands.data.InternalData;

public interface IUploadCommand extends Runnable {

    int getCommandActionType();

    int getCommandDataType();

    long getStartDelay();

    Boolean getIsCompleted();

    Boolean getIsFault();

    Boolean getIsCanceled();

    boolean getCanBeDelayed();

    InternalData getInternalData();

    RunnableFuture<Boolean> newTask();

    long getCommandId();

    void setCommandId(long newCommandId);

    void kill(boolean mayInterruptIfRunning);
}
