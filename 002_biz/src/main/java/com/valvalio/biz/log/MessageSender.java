/*
 * Background thread that drains the shared queue in batches and publishes them to Kafka. Each
 * queued string is a topic name followed by a JSON body; sendBatch splits it at the first "{",
 * drops messages whose topic switch is off, and sends the rest in one producer call. A failed
 * batch is kept and sent again at the start of the next loop pass. The loop runs while the sender
 * switch reads true, and ends once it reads false or cannot be read.
 */
package com.valvalio.biz.log;

import com.valvalio.biz.BizEnv;
import com.valvalio.common.config.GlobalCfg;

import java.util.ArrayList;
import java.util.List;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageSender extends Thread {
	private static final Logger log = LoggerFactory.getLogger(MessageSender.class);

	// 消息主题
	public static final String BIZLOG_TOPIC = GlobalCfg.getProperty("message.bizlog.topic", "topic-bizlog");
	public static final String TRACE_TOPIC = GlobalCfg.getProperty("message.trace.topic", "topic-trace");
	public static final String MONITOR_TOPIC = GlobalCfg.getProperty("message.monitor.topic", "topic-monitor");
	public static final String ERROR_TOPIC = GlobalCfg.getProperty("message.error.topic", "topic-error");
	
	// 消息发送器开关
	private static final String MESSAGE_SENDER_ENABLE = "message.sender.enable";
	
	// 异步日志消息队列
	private MessageQueue queue = null;
	
	// 最大批量消息处理数量，达到这个数据即自动发送到Kafka
	private int batchSize = 1;

	public MessageSender(MessageQueue queue, int batchSize) {
		super("message-sender-thread");
		this.queue = queue;
		this.batchSize = batchSize;
	}

	public MessageSender(MessageQueue queue) {
		this(queue, 1);
	}
	
	/**
	 * Looks up "message." + topic + ".enable", e.g. message.topic-trace.enable; a failed lookup
	 * counts as disabled.
	 */
	private boolean isTopicEnable(String topic) {
		try {
			return BizEnv.getEnvBoolean("message." + topic + ".enable");
		} catch(Exception e) {
			return false;
		}
	}
	
	private boolean isSenderEnable() {
		try {
			return BizEnv.getEnvBoolean(MESSAGE_SENDER_ENABLE);
		} catch(Exception e) {
			return false;
		}
	}
	
	public boolean isProducerPrepared() {
		Producer<byte[], byte[]> producer = KafkaProducer.getProducerInstance();
		return producer != null;
	}
	
	public void run() {
		List<String> messages = new ArrayList<String>(batchSize);
		List<String> error = new ArrayList<String>(batchSize * 2);
		long start = System.currentTimeMillis();
		while(isSenderEnable()) {
			// The failed batch goes out before any new polling, and is tried only once more: the
			// list is replaced whether or not this send succeeds.
			if(error.size() > 0) {
				log.info("处理容错消息，消息数：" + error.size());
				sendBatch(error);
				error = new ArrayList<String>(batchSize * 2);
			}

			String message = queue.poll();
			// With nothing pending and nothing queued, wait a second before polling again.
			if(messages.size() == 0 && null == message) {
				sleepMillis(1000);
				continue;
			}
			
			if(null != message) {
				messages.add(message);
			}

			long curr = System.currentTimeMillis();
			int size = messages.size();
			// 每3秒, 或累积获取指定数量的消息时，发送数据
			if(curr - start >= 3000 || size >= batchSize) {
				if(sendBatch(messages)) {
					log.debug("处理消息数：{}", new String[]{String.valueOf(size)});
				} else {
					error.addAll(messages);
				}
				messages = new ArrayList<String>(batchSize);
				start = System.currentTimeMillis();
			}
		}
	}
	
    private boolean sendBatch(List<String> messages) {
		try {
			Producer<byte[], byte[]> producer = KafkaProducer.getProducerInstance();
			List<KeyedMessage<byte[], byte[]>> content = new ArrayList<KeyedMessage<byte[], byte[]>>(messages.size());
			for(String message : messages) {
				// For "topic-bizlog{"A":"a"}" the topic is "topic-bizlog" and the bytes sent are
				// "{"A":"a"}"; a message starting with "{" has an empty topic and is logged and
				// skipped.
				int index = message.indexOf("{");
				if(index == -1) {
					log.error("发现未定义的消息主题");
					continue;
				}
				String topic = message.substring(0, index);
				try {
					if(null == topic || topic.length() == 0) {
						throw new NullPointerException("消息主题不能为空");
					}
					if(isTopicEnable(topic)) {
						content.add(new KeyedMessage<byte[], byte[]>(topic,message.substring(index).getBytes()));
					}
				} catch(Exception e) {
					log.error("Kafka发送消息异常，topic=" + topic, e);
				}
			}
			// A null producer or a send error falls into the catch below, which sleeps 120 seconds
			// and returns false so run keeps the batch.
			producer.send(content);
			return true;
		} catch(Exception e) {
			log.error("Kafka发送消息异常，停止120秒后再试，容错消息数：" + messages.size(), e);
			sleepMillis(120 * 1000);
		}
		return false;
	}
	
	private void sleepMillis(int millis) {
		try {
			sleep(millis);
		} catch(Exception e) {
			// 不做处理
		}
	}
}
