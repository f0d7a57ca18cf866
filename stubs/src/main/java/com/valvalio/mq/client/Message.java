// Stand-in for the framework class com.valvalio.mq.client.Message (the framework itself is not available).
package com.valvalio.mq.client;

import java.util.Map;

/** One async-task message as the consumer receives it. */
public class Message {

    private final String taskId;

    private final String taskLogId;

    private final Map<String, Object> param;

    public Message(String taskId, String taskLogId, Map<String, Object> param) {
        this.taskId = taskId;
        this.taskLogId = taskLogId;
        this.param = param;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskLogId() {
        return taskLogId;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
