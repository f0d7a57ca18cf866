// Stand-in for the framework class com.valvalio.mq.client.config.AsyncTask (the framework itself is not available).
package com.valvalio.mq.client.config;

/** One row of the task table: task id, executor class, subsystem code and time limit. */
public class AsyncTask {

    private final String taskId;

    private final String executorClass;

    private final String subSysCode;

    private final long timeoutSecond;

    public AsyncTask(String taskId, String executorClass, String subSysCode, long timeoutSecond) {
        this.taskId = taskId;
        this.executorClass = executorClass;
        this.subSysCode = subSysCode;
        this.timeoutSecond = timeoutSecond;
    }

    public String getTaskId() {
        return taskId;
    }

    /** Full name of the {@code AsyncTaskExecutor} subclass that runs the task. */
    public String getExecutorClass() {
        return executorClass;
    }

    /** Subsystem the task runs for (its visit's subsystem code). */
    public String getSubSysCode() {
        return subSysCode;
    }

    /** Execution time limit in seconds; 0 when not set. */
    public long getTimeoutSecond() {
        return timeoutSecond;
    }
}
