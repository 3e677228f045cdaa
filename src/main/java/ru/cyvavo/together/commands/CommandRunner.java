/*
 * Sends upload commands to executors chosen by command data type and tracks whether each executor
 * group is busy. execute looks up the executor, marks its group busy, submits the command and
 * keeps the returned future. The busy flag stays set until freeExecutor is called with a data type
 * of that group. Single-thread groups are busy from any submission; the video upload v2 pool
 * counts submissions and reports busy only at UPLOAD_MAX_THREADS. getInstance lazily creates one
 * shared runner.
 */
package ru.cyvavo.together.commands;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.service.executors.FutureReturningExecutor;
import ru.cyvavo.together.service.executors.FutureTaskWrapper;

public class CommandRunner {
    /**
     * Type of executors corresponding to CommansFactory dataTypes Commands
     */
    public static final int EXECUTOR_DATA_REQUESTS = 1001;
    /**
     * These ids are keys in executorsBusiness and executorsFuture, not data types.
     */
    public static final int EXECUTOR_IMPORT = 2002;
    public static final int EXECUTOR_UPLOAD_VIDEO = 3003;
    public static final int EXECUTOR_UPLOAD_VIDEO_V2 = 4004;

    /**
     * Thread count of uploadVideoExecutorV2, and also the cap on its busy counter and on the slots
     * in uploadFutures.
     */
    private static final int UPLOAD_MAX_THREADS = 3;

    protected static CommandRunner instance = null;

    /**
     * Built by the first getImportClusterExecutor call; later calls reuse it whatever thread count
     * they pass.
     */
    private ExecutorService importClustersExecutor;

    private SparseArray<ExecutorService> executorsMap = new SparseArray<ExecutorService>();
    private SparseBooleanArray executorsBusiness = new SparseBooleanArray();
    /**
     * Holds only the latest future per executor type; a new submission overwrites the previous
     * one.
     */
    private SparseArray<FutureTaskWrapper> executorsFuture = new SparseArray<FutureTaskWrapper>();
    /**
     * Slots 0 to UPLOAD_MAX_THREADS-1 filled in submission order and reused when the index wraps
     * round.
     */
    private SparseArray<FutureTaskWrapper> uploadFutures = new SparseArray<FutureTaskWrapper>();

    /**
     * Only the four routed executors appear here, so the download, other-purposes and service
     * executors have no type and no busy tracking.
     */
    private Map<Executor, Integer> executorTypes = new HashMap<Executor, Integer>();

    private ExecutorService dataRequestsExecutor = createSingleThreadExecutor();
    /**
     * Kept apart from dataRequestsExecutor; it is handed out only through
     * getDownloadPurposesExecutor.
     */
    private ExecutorService getDataRequestsExecutor = createSingleThreadExecutor();
    private ExecutorService importExecutor = createSingleThreadExecutor();
    private ExecutorService uploadVideoExecutor = createSingleThreadExecutor();
    private ExecutorService uploadVideoExecutorV2 = createFixedThreadExecutor(UPLOAD_MAX_THREADS);
    private ExecutorService otherPurposesExecutor = createSingleThreadExecutor();
    private ExecutorService serviceExecutor = createSingleThreadExecutor();

    /**
     * Number of v2 submissions not yet freed, held between 0 and UPLOAD_MAX_THREADS.
     */
    private int uploadCurrentBusines = 0;
    private int uploadFutureNum = 0;

    {
        // command data types served by the data requests executor
        executorsMap.put(2, dataRequestsExecutor);
        executorsMap.put(1, dataRequestsExecutor);
        executorsMap.put(4, dataRequestsExecutor);
        executorsMap.put(12, dataRequestsExecutor);

        executorsMap.put(9, dataRequestsExecutor);
        executorsMap.put(7, dataRequestsExecutor);
        executorsMap.put(8, dataRequestsExecutor);
        executorsMap.put(11, dataRequestsExecutor);

        executorsMap.put(16, dataRequestsExecutor);
        executorsMap.put(17, dataRequestsExecutor);

        // Types 5 and 13 share one single-thread executor, so they run one at a time and a
        // submission of either marks both busy.
        executorsMap.put(5, uploadVideoExecutor);

        executorsMap.put(13, uploadVideoExecutor);

        // Types 14 and 15 share the fixed pool and its counter.
        executorsMap.put(14, uploadVideoExecutorV2);
        executorsMap.put(15, uploadVideoExecutorV2);

        executorsMap.put(10, importExecutor);

        executorTypes.put(dataRequestsExecutor, EXECUTOR_DATA_REQUESTS);
        executorTypes.put(importExecutor, EXECUTOR_IMPORT);
        executorTypes.put(uploadVideoExecutor, EXECUTOR_UPLOAD_VIDEO);
        executorTypes.put(uploadVideoExecutorV2, EXECUTOR_UPLOAD_VIDEO_V2);

        // Explicit false entries make getFreeExecutors list all four types at start.
        executorsBusiness.put(EXECUTOR_DATA_REQUESTS, false);
        executorsBusiness.put(EXECUTOR_IMPORT, false);
        executorsBusiness.put(EXECUTOR_UPLOAD_VIDEO, false);
        executorsBusiness.put(EXECUTOR_UPLOAD_VIDEO_V2, false);
    }

    public static CommandRunner getInstance() {
        if (instance == null) {
            return instance = new CommandRunner();
        } else {
            return instance;
        }
    }

    /**
     * A command whose data type has no executor is logged and not run. For v2 the counter goes 0,
     * 1, 2, 3, and busy becomes true at 3; a fourth submission leaves it at 3 and the task waits
     * in the queue.
     */
    public void execute(IUploadCommand command) {
        ExecutorService executor = executorsMap.get(command.getCommandDataType());
        if (executor != null) {
            int executorType = executorTypes.get(executor);
            if (executorType == EXECUTOR_UPLOAD_VIDEO_V2) {
                if (uploadCurrentBusines != UPLOAD_MAX_THREADS)
                    uploadCurrentBusines++;
                executorsBusiness.put(executorType, uploadCurrentBusines >= UPLOAD_MAX_THREADS);
            } else
                executorsBusiness.put(executorType, true);

            // The cast requires the executor's submit to return a FutureTaskWrapper.
            FutureTaskWrapper future = (FutureTaskWrapper) executor.submit(command);
            executorsFuture.put(executorType, future);
            if (executorType == EXECUTOR_UPLOAD_VIDEO_V2) {
                // Example: the first three v2 submissions fill slots 0, 1 and 2, and the fourth
                // overwrites slot 0.
                uploadFutures.put(uploadFutureNum, future);
                if (uploadFutureNum == UPLOAD_MAX_THREADS-1)
                    uploadFutureNum = 0;
                else
                    uploadFutureNum++;
            }
        } else {
            TLog.e(this, "Executor not found for command", command);
        }
    }

    public Integer getExecutorType(int commandDataType) {
        Executor executor = executorsMap.get(commandDataType);
        Integer executorTypeResult = null;
        if (executor != null) {
            int executorType = executorTypes.get(executor);
            executorTypeResult = executorType;
        } else {
            TLog.e(this, "No executor type for CommandDataType ", commandDataType);
        }
        return executorTypeResult;
    }

    /**
     * An unknown data type counts as busy, so it is never reported as ready to run.
     */
    public boolean isExecutorBusy(int commandDataType) {
        Executor executor = executorsMap.get(commandDataType);
        if (executor != null) {
            Integer executorType = getExecutorType(commandDataType);
            if (executorType == null) return true;
            return isExecutorBusyByExecutorType(executorType);
        } else {
            return true;
        }
    }

    /**
     * SparseBooleanArray returns false for a missing key, so an unknown executor type reads as
     * free.
     */
    public boolean isExecutorBusyByExecutorType(int executorType) {
        return executorsBusiness.get(executorType);
    }

    /**
     * Returns executor type ids, not command data types.
     */
    public List<Integer> getFreeExecutors() {
        List<Integer> freeTypes = new ArrayList<Integer>();
        for (int i = 0; i < executorsBusiness.size(); i++) {
            if (executorsBusiness.valueAt(i) == false) {
                freeTypes.add(executorsBusiness.keyAt(i));
            }
        }

        return freeTypes;
    }

    /**
     * For v2 the counter drops without going below zero and busy clears once it is under the cap,
     * so 3 going to 2 frees the pool. For other groups a single call clears the flag even if more
     * commands are still queued.
     */
    public void freeExecutor(int commandDataType) {
        Executor executor = executorsMap.get(commandDataType);
        if (executor != null) {
            Integer executorType = getExecutorType(commandDataType);
            if (executorType != null)
                if (executorType == EXECUTOR_UPLOAD_VIDEO_V2) {
                    if (uploadCurrentBusines != 0)
                        uploadCurrentBusines--;
                    executorsBusiness.put(executorType, uploadCurrentBusines >= UPLOAD_MAX_THREADS);
                }
                else
                    executorsBusiness.put(executorType, false);
        }
    }

    /**
     * Returns only the latest future of the group, which for shared executors may belong to
     * another data type.
     */
    public FutureTaskWrapper getFutureByCommandType(int commandDataType) {
        Integer executorType = getExecutorType(commandDataType);
        return executorType != null ? executorsFuture.get(executorType) : null;
    }

    /**
     * Returns the live array, so changes made by the caller affect the runner.
     */
    public  SparseArray<FutureTaskWrapper> getUploadFutures() {
        return uploadFutures;
    }

    public Executor getOtherPurposesExecutor() {
        return otherPurposesExecutor;
    }

    public Executor getDownloadPurposesExecutor() {
        return getDataRequestsExecutor;
    }

    public Executor getServiceExecutor() {
        return serviceExecutor;
    }

    /**
     * The first call fixes the pool size.
     */
    public Executor getImportClusterExecutor(int preferedNumThreads) {
        if (importClustersExecutor == null)
            importClustersExecutor = this.createFixedThreadExecutor(preferedNumThreads);
        return importClustersExecutor;
    }

    /**
     * One core thread and one maximum thread with an unbounded queue, so extra tasks wait in
     * order.
     */
    private ExecutorService createSingleThreadExecutor() {
        return new FutureReturningExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    private ExecutorService createFixedThreadExecutor(int n) {
        return new FutureReturningExecutor(n, n, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }
}
