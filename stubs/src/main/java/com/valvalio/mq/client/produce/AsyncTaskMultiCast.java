// Stand-in for the framework class com.valvalio.mq.client.produce.AsyncTaskMultiCast (the framework itself is not available).
package com.valvalio.mq.client.produce;

import com.valvalio.mq.client.config.ClientRuntimeEnv;

import java.util.Map;

/**
 * Sends a task to every node that consumes it. In this JVM there is one node: the executor that the
 * task table names runs once, on the task pool of {@link ClientRuntimeEnv}.
 */
public final class AsyncTaskMultiCast {

    private static final AsyncTaskMultiCast INSTANCE = new AsyncTaskMultiCast();

    private AsyncTaskMultiCast() {
    }

    public static AsyncTaskMultiCast getInstance() {
        return INSTANCE;
    }

    /** Queues the task and returns its task log id; an unknown task id throws. */
    public String sendAsyncTask(String taskId, Map<String, Object> param) throws Exception {
        return ClientRuntimeEnv.getInstance().dispatch(taskId, param, 0L);
    }
}
