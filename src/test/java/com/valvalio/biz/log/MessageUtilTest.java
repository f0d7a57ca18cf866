/*
 * Starts ZooKeeper and a Kafka broker on loopback ports in a temporary directory and waits until
 * the log topic has a leader. It then turns the message sender on through TD_S_BIZENV and the
 * message.broker.list property, sends a map through MessageUtil and reads it back from partition 0
 * with a SimpleConsumer. The finally block undoes these steps: it switches the sender off and
 * refreshes the cache, clears the property, waits for the sender thread, shuts down the consumer,
 * the broker and then ZooKeeper, and removes the directory.
 */
package com.valvalio.biz.log;

import static com.valvalio.biz.ServiceCalls.update;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.api.FetchRequestBuilder;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.message.MessageAndOffset;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;

import com.valvalio.biz.cache.BizEnvCache;
import com.valvalio.cache.localcache.CacheFactory;

/** L1: a message given to MessageUtil reaches the Kafka broker's topic (MessageSender, KafkaProducer). */
public class MessageUtilTest {

    @Test
    public void messageSentThroughMessageUtilIsReadBackFromTheTopic() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("kafka-test").toFile();
        // ZooKeeper keeps its snapshots and its log in the same directory, with a 2000 ms tick.
        ZooKeeperServer zookeeper = new ZooKeeperServer(new File(dir, "zookeeper"), new File(dir, "zookeeper"), 2000);
        // Port 0 lets the system pick a free port, and getLocalPort passes it to the broker config
        // below.
        ServerCnxnFactory zkServer = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 16);
        KafkaServerStartable broker = null;
        SimpleConsumer consumer = null;
        try {
            zkServer.startup(zookeeper);
            // The broker takes a fixed port number, so a free one is found by opening and closing
            // a server socket on port 0.
            ServerSocket free = new ServerSocket(0);
            int port = free.getLocalPort();
            free.close();
            Properties config = new Properties();
            config.put("broker.id", "0");
            config.put("host.name", "127.0.0.1");
            config.put("port", String.valueOf(port));
            config.put("zookeeper.connect", "127.0.0.1:" + zkServer.getLocalPort());
            config.put("log.dirs", new File(dir, "kafka").getPath());
            broker = new KafkaServerStartable(new KafkaConfig(config));
            broker.startup();

            // the topic is made on first asking and used once it has a leader
            String topic = MessageSender.BIZLOG_TOPIC;
            consumer = new SimpleConsumer("127.0.0.1", port, 5000, 65536, "test");
            // Up to 100 checks 100 ms apart, about 10 seconds; the test goes on even if the leader
            // never appeared.
            for (int i = 0; i < 100 && !hasLeader(consumer, topic); i++) {
                Thread.sleep(100);
            }

            System.setProperty("message.broker.list", "127.0.0.1:" + port);
            update("UPDATE TD_S_BIZENV SET PARAM_VALUE = 'true' WHERE PARAM_NAME = 'message.sender.enable'");
            // The cache is refreshed after the update so the switch's new value is picked up; the
            // finally block repeats the pair to switch it off.
            CacheFactory.getReadOnlyCache(BizEnvCache.class).refresh();
            // LinkedHashMap keeps STAFF_ID before MENU, the order in which the expected JSON at
            // the end is written.
            Map<String, String> message = new LinkedHashMap<String, String>();
            message.put("STAFF_ID", "TEST0001");
            // The quotes and the non-ASCII text check that the payload is escaped as JSON and
            // decoded as UTF-8.
            message.put("MENU", "公告 \"重要\"");
            MessageUtil.send(message);

            String read = null;
            for (int i = 0; i < 100 && read == null; i++) {
                // Each try fetches partition 0 from offset 0 with up to 65536 bytes; if several
                // messages came back, read would hold the last one.
                for (MessageAndOffset m : consumer.fetch(new FetchRequestBuilder().clientId("test")
                        .addFetch(topic, 0, 0L, 65536).build()).messageSet(topic, 0)) {
                    ByteBuffer payload = m.message().payload();
                    byte[] bytes = new byte[payload.remaining()];
                    payload.get(bytes);
                    read = new String(bytes, "UTF-8");
                }
                // The loop sleeps only while nothing has arrived; once read is set, the loop ends.
                Thread.sleep(read == null ? 100 : 0);
            }
            // In the expected JSON the inner quotes are escaped as \".
            assertEquals("{\"STAFF_ID\":\"TEST0001\",\"MENU\":\"公告 \\\"重要\\\"\"}", read);
        } finally {
            update("UPDATE TD_S_BIZENV SET PARAM_VALUE = 'false' WHERE PARAM_NAME = 'message.sender.enable'");
            CacheFactory.getReadOnlyCache(BizEnvCache.class).refresh();
            System.clearProperty("message.broker.list");
            // The sender thread is found by name among all live threads and given up to 5 seconds
            // to end.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if ("message-sender-thread".equals(thread.getName())) {
                    thread.join(5000); // it ends once the switch reads false
                }
            }
            if (consumer != null) {
                consumer.close();
            }
            if (broker != null) {
                broker.shutdown();
                broker.awaitShutdown();
            }
            // ZooKeeper is stopped last, after the broker that is connected to it.
            zkServer.shutdown();
            zookeeper.shutdown();
            FileUtils.deleteQuietly(dir);
        }
    }

    /**
     * The topic counts as usable once its metadata comes back with error code 0, at least one
     * partition, and a leader for the first partition.
     */
    private static boolean hasLeader(SimpleConsumer consumer, String topic) {
        List<TopicMetadata> topics = consumer.send(new TopicMetadataRequest(Collections.singletonList(topic))).topicsMetadata();
        return !topics.isEmpty() && topics.get(0).errorCode() == 0 && !topics.get(0).partitionsMetadata().isEmpty()
                && topics.get(0).partitionsMetadata().get(0).leader() != null;
    }
}
