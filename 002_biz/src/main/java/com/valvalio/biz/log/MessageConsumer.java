/*
 * Reads the batch-size setting and starts one MessageSender thread to drain the given queue, but
 * only if a Kafka producer exists; otherwise nothing polls the queue.
 */
package com.valvalio.biz.log;

import com.valvalio.common.config.GlobalCfg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageConsumer {
	private static final Logger log = LoggerFactory.getLogger(MessageConsumer.class);

	// 最大批量消息处理数量，达到这个数据即自动发送到Kafka
	private static final String BATCH_SIZE = GlobalCfg.getProperty("message.batch.size", "10");
	
	private MessageQueue queue = null;
	
	public MessageConsumer(MessageQueue queue){
		this.queue = queue;
	}
	
	public void start() {
		// A setting that is not an integer after trimming throws NumberFormatException here,
		// before any thread is made.
		int batchSize = Integer.parseInt((BATCH_SIZE.trim()));
		MessageSender sender = new MessageSender(queue, batchSize);
		if(sender.isProducerPrepared()) {
			sender.start();
			log.info("启动异步消费线程，批量阀值{}。", new String[]{String.valueOf(batchSize)});
		} else {
			log.error("启动异步消费线程失败，Kafka连接异常");
		}
	}
}
