// Stand-in for the framework class com.valvalio.mq.client.produce.AsyncTaskClusterCast (the framework itself is not available).
package com.valvalio.mq.client.produce;

import com.valvalio.mq.client.config.ClientRuntimeEnv;

import java.util.Map;

/**
 * Sends a task to one node of the cluster that consumes it; here the executor that the task table
 * names runs on the task pool of {@link ClientRuntimeEnv}.
 */
public final class AsyncTaskClusterCast {

    private static final AsyncTaskClusterCast INSTANCE = new AsyncTaskClusterCast();

    private AsyncTaskClusterCast() {
    }

    public static AsyncTaskClusterCast getInstance() {
        return INSTANCE;
    }

    /**
     * Queues the task and returns its task log id; an unknown task id throws. A message not started
     * within timeoutMillis is dropped (0 or less: it waits as long as needed).
     */
    public String sendAsyncTask(String taskId, Map<String, Object> param, long timeoutMillis) throws Exception {
        return ClientRuntimeEnv.getInstance().dispatch(taskId, param, timeoutMillis);
    }
}
