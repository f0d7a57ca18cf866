/*
 * A DatagramSocket on a free loopback port receives what MCAppender sends. One test configures the
 * appender through log4j properties and the other builds it in code. Both read one datagram and
 * compare the memcached text after its eight-byte UDP header, keyed by the staff id from the MDC.
 * Each test removes the MDC entry and the appenders and closes the socket in finally.
 */
package com.valvalio.biz.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Test;

import com.valvalio.biz.log4j.appender.MCAppender;

/** L1: MCAppender, configured in log4j, appends each event tagged with a staff id to memcached over UDP. */
public class MCAppenderTest {

    @Test
    public void eventOfAStaffIsAppendedUnderTheStaffId() throws Exception {
        DatagramSocket memcached = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // receive waits at most 3 seconds, so a missing datagram fails the test instead of hanging
        // it.
        memcached.setSoTimeout(3000);
        Properties config = new Properties();
        config.setProperty("log4j.logger.mctest", "INFO, MC");
        // Turning additivity off keeps the events from also going to the root logger's appenders.
        config.setProperty("log4j.additivity.mctest", "false");
        config.setProperty("log4j.appender.MC", "com.valvalio.biz.log4j.appender.MCAppender");
        config.setProperty("log4j.appender.MC.address", "127.0.0.1:" + memcached.getLocalPort());
        config.setProperty("log4j.appender.MC.layout", "org.apache.log4j.PatternLayout");
        // %X{STAFF_ID} puts the MDC staff id into the text, so the event reads "INFO mctest
        // TEST0001 ..." as expected below.
        config.setProperty("log4j.appender.MC.layout.ConversionPattern", "%p %c %X{STAFF_ID} %m");
        PropertyConfigurator.configure(config);
        Logger log = Logger.getLogger("mctest");
        try {
            log.info("no staff in the MDC: not sent"); // else it would be the first datagram
            MDC.put("STAFF_ID", "TEST0001");
            log.info("登录成功");

            byte[] buf = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            memcached.receive(packet);
            // Only the received length is kept, because the buffer holds 65536 bytes.
            byte[] got = Arrays.copyOf(packet.getData(), packet.getLength());
            // the UDP frame header: request 0, sequence 0, one datagram, reserved
            assertTrue(Arrays.equals(new byte[] { 0, 0, 0, 0, 0, 1, 0, 0 }, Arrays.copyOf(got, 8)));
            // The expected length is counted in bytes, not characters, because the text has
            // non-ASCII characters.
            byte[] event = "INFO mctest TEST0001 登录成功".getBytes();
            // A memcached append command: key, flags 8192, expiry 0 and byte count, then the data,
            // with each line ended by \r\n.
            assertEquals("append TEST0001 8192 0 " + event.length + "\r\n" + new String(event) + "\r\n",
                    new String(got, 8, got.length - 8));
        } finally {
            MDC.remove("STAFF_ID");
            log.removeAllAppenders();
            memcached.close();
        }
    }

    @Test
    public void anAppenderMadeInCodeSendsToItsTarget() throws Exception {
        DatagramSocket memcached = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        memcached.setSoTimeout(3000);
        // The appender is built with a layout of just %m and the target address, without
        // PropertyConfigurator.
        MCAppender appender = new MCAppender(new PatternLayout("%m"), "127.0.0.1:" + memcached.getLocalPort());
        Logger log = Logger.getLogger("mctest.code");
        log.setAdditivity(false);
        log.addAppender(appender);
        try {
            MDC.put("STAFF_ID", "TEST0002");
            log.info("logout");

            byte[] buf = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            memcached.receive(packet);
            // "logout" is 6 bytes, hence the count 6; starting at offset 8 skips the UDP header.
            assertEquals("append TEST0002 8192 0 6\r\nlogout\r\n", new String(packet.getData(), 8, packet.getLength() - 8));
        } finally {
            MDC.remove("STAFF_ID");
            log.removeAllAppenders();
            memcached.close();
        }
    }
}
