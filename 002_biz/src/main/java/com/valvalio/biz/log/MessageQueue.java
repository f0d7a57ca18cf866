/*
 * Unbounded first-in-first-out store of message strings shared by calling threads and the sender
 * thread; both methods lock this object, and poll returns null when empty.
 */
package com.valvalio.biz.log;

import java.util.LinkedList;
import java.util.Queue;

public class MessageQueue {
	private Queue<String> queue = null;

	public MessageQueue() {
		queue = new LinkedList<String>();
	}
	
	public synchronized boolean offer(String message) {
		return queue.offer(message);
	}
	
	public synchronized String poll() {
		return queue.poll();
	}
}
