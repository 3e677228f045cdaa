package ru.cyvavo.together.service.executors;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.cyvavo.together.commands.IUploadCommand;

/**
 * Thread pool whose submit returns the command's own task (BaseUploadCommand.newTask gives a
 * FutureTaskWrapper), so callers can cast the returned Future and cancel the command through it.
 * Other runnables get the plain FutureTask.
 */
public class FutureReturningExecutor extends ThreadPoolExecutor {

    public FutureReturningExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                   TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        if (runnable instanceof IUploadCommand) {
            return (RunnableFuture<T>) ((IUploadCommand) runnable).newTask();
        }
        return super.newTaskFor(runnable, value);
    }
}
