/*
 * Holds one Kafka producer, built once when the class loads from the message.broker.list setting
 * and shared by every caller. If that setting is missing or empty, only an error is logged and the
 * instance stays null.
 */
package com.valvalio.biz.log;

import com.valvalio.common.config.GlobalCfg;

import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.ProducerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaProducer {
	private static final Logger log = LoggerFactory.getLogger(KafkaProducer.class);
	private static Producer<byte[], byte[]> instance;
	
	static {
		String brokerList = GlobalCfg.getProperty("message.broker.list");
		if(null != brokerList && brokerList.length() > 0) {
			Properties props = new Properties();
			props.put("metadata.broker.list", brokerList);
			instance = new Producer<byte[], byte[]>(new ProducerConfig(props));
			log.info("创建Kafka消费者成功，地址：{}", new String[]{brokerList});
		} else {
			log.error("读取消息配置异常，Kafka地址为空，请检查global.properties[message.broker.list]配置");
		}
	}
	
	public static final Producer<byte[], byte[]> getProducerInstance() {
		// Returns null when no broker list was configured; MessageSender.isProducerPrepared checks
		// for exactly that.
		return instance;
	}
}
