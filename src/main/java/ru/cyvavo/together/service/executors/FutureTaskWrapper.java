/*
 * Base for tasks that run a Runnable and yield a fixed Boolean result, where each subclass
 * supplies its own task id and cancel behaviour.
 */
package ru.cyvavo.together.service.executors;

import java.util.concurrent.FutureTask;

public abstract class FutureTaskWrapper extends FutureTask<Boolean> {
    public FutureTaskWrapper(Runnable runnable, Boolean result) {
        super(runnable, result);
    }
    public abstract long getTaskId();
    public abstract void smartCancel(boolean mayInterruptIfRunning);
}
