package com.valvalio.biz.log;

import java.util.Iterator;
import java.util.Map;

import net.sf.json.util.JSONUtils;

public class MessageProducer {

 	private MessageQueue queue = null;
 	
 	public MessageProducer(MessageQueue queue) {
 		this.queue = queue;
 	}
 	
	/**
	 * Output is the topic name followed directly by a JSON-like body, for example
	 * "topic-bizlog{"A":"a"}". The sender splits on the first "{". Keys and values are quoted
	 * and escaped as JSON strings.
	 */
	public void send(String type, Map<String, String> message) {
		StringBuilder json = new StringBuilder(200);
		json.append(type).append("{");
		
		String key;
		String value;
		Iterator<String> iter = message.keySet().iterator();
		while(iter.hasNext()) {
			key = iter.next();
			value = message.get(key);
			// Null values and the literal text "null" both become empty strings.
			if(null == value || "null".equals(value)) {
				value = "";
			}
			json.append(JSONUtils.quote(key)).append(":");
			json.append(JSONUtils.quote(value));
			if(iter.hasNext()) {
				json.append(",");
			}
		}
		json.append("}");
		queue.offer(json.toString());
	}
}
