// Stand-in for the framework class com.valvalio.mq.client.consume.AsyncTaskExecutor (the framework itself is not available).
package com.valvalio.mq.client.consume;

import com.valvalio.mq.client.Message;

import java.util.Map;

/**
 * Base of the executors that the task table names. A new instance runs each message:
 * {@link #doBefore} (false skips the message), {@link #doAsyncTask}, then {@link #doAfter}.
 */
public abstract class AsyncTaskExecutor {

    private String taskLogId;

    private long timeoutSecond;

    /** Called before the task; false drops the message. */
    public boolean doBefore(String taskId, Message message) {
        return true;
    }

    /** Called after the task, also when it failed. */
    public void doAfter() {
    }

    /** The task itself; an exception means the task failed. */
    public abstract void doAsyncTask(String taskId, Map<String, Object> param) throws Exception;

    /** The id the sender got back for this run of the task. */
    public String getTaskLogId() {
        return taskLogId;
    }

    /** The execution time limit of the task from the task table, in seconds (0: not set). */
    public long getTimeoutSecond() {
        return timeoutSecond;
    }

    /** Runs one message through this executor (called by the task dispatcher). */
    public final void runTask(String taskId, String taskLogId, long timeoutSecond, Map<String, Object> param)
            throws Exception {
        this.taskLogId = taskLogId;
        this.timeoutSecond = timeoutSecond;
        if (!doBefore(taskId, new Message(taskId, taskLogId, param))) {
            return;
        }
        try {
            doAsyncTask(taskId, param);
        } finally {
            doAfter();
        }
    }
}
