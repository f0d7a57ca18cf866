/*
 * Static entry point for asynchronous business messages. Loading the class creates one queue,
 * wraps it in a MessageProducer and starts the consumer, so the sender thread is started once per
 * class load. Each public method tags a map with one configured topic and queues it; null or empty
 * maps are ignored, and no network work runs on the caller's thread.
 */
package com.valvalio.biz.log;

import java.util.HashMap;
import java.util.Map;

public final class MessageUtil {
	private static MessageQueue queue = new MessageQueue();
	
	private static MessageProducer producer = new MessageProducer(queue);
	
    static {
    	new MessageConsumer(queue).start();
    }
	
    public static void send(Map<String, String> message) {
    	if(null != message && !message.isEmpty()) {
    		producer.send(MessageSender.BIZLOG_TOPIC, message);
    	}
    }
    
    public static void trace(Map<String, String> message) {
    	if(null != message && !message.isEmpty()) {
    		producer.send(MessageSender.TRACE_TOPIC, message);
    	}
    }
    
    public static void monitor(Map<String, String> message) {
    	if(null != message && !message.isEmpty()) {
    		producer.send(MessageSender.MONITOR_TOPIC, message);
    	}
    }

    public static void error(Map<String, String> message) {
    	if(null != message && !message.isEmpty()) {
    		producer.send(MessageSender.ERROR_TOPIC, message);
    	}
    }

    /**
     * Queues 102 bizlog and 102 trace messages 100 ms apart, giving about ten seconds of steady
     * traffic.
     */
    public static void main(String[] args) throws Exception {
    	for(int i = 0; i < 102; i++) {
    		Map<String, String> message = new HashMap<String, String>();
    		message.put("A", "a");
    		message.put("B", "b");
    		message.put("C", "c");
    		MessageUtil.send(message);
    		Map<String, String> trace = new HashMap<String, String>();
    		trace.put("E", "e");
    		trace.put("F", "f");
    		trace.put("G", "g");
    		MessageUtil.trace(trace);
    		Thread.sleep(100);
    	}
    }
}
