/*
 * Log4j appender that sends each formatted event over UDP as a memcached append command, so that
 * events build up under a cache key taken from the event's STAFF_ID MDC value. Each event becomes
 * one datagram: a fixed 8-byte header, then the line "append <key> <flags> 0 <length>" and the
 * data, each ended by CRLF.
 */
package com.valvalio.biz.log4j.appender;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 通过UDP以memcached append命令发送日志，键为MDC中的STAFF_ID
 */
public class MCAppender extends AppenderSkeleton {
	/**
	 * Written in the command's flags position.
	 */
	private static final byte[] BYTEARR_FLAG = String.valueOf(8192).getBytes();
	private static final byte[] HEAD = new byte[]{0,0,0,0,0,1,0,0};
	private static final byte[] CMD_APPEND = "append".getBytes();
	private static final byte[] SPACE = " ".getBytes();
	private static final byte[] ZERO = "0".getBytes();
	private static final byte[] CRLF = "\r\n".getBytes();

	private String address;
	private String ip;
	private int port;
	private DatagramSocket client;
	private InetAddress host;

	/**
	 * One socket is kept for the appender's whole life; after close, sends fail and are only
	 * printed.
	 */
	public MCAppender() throws SocketException {
		client = new DatagramSocket();
	}

	public MCAppender(Layout layout, String target) throws SocketException, UnknownHostException {
		this();
		setLayout(layout);
		setAddress(target);
		activateOptions();
	}

	@Override
	public void close() {
		client.close();
	}

	@Override
	public boolean requiresLayout() {
		return true;
	}

	@Override
	protected void append(LoggingEvent event) {
		String cacheKey = (String) event.getMDC("STAFF_ID");
		// Without a key there is nothing to append to, so the event is dropped.
		if (null == cacheKey)
			return;

		byte[] message = this.layout.format(event).getBytes();
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			baos.write(HEAD);
			baos.write(CMD_APPEND);
			baos.write(SPACE);
			baos.write(cacheKey.getBytes());
			baos.write(SPACE);
			baos.write(BYTEARR_FLAG);
			baos.write(SPACE);
			baos.write(ZERO);
			baos.write(SPACE);
			// Counts bytes in the platform default charset, not characters; "hello\n" gives 6, so
			// key 42 yields the line "append 42 8192 0 6".
			baos.write(String.valueOf(message.length).getBytes());
			baos.write(CRLF);
			baos.write(message);
			baos.write(CRLF);
			byte[] payload = baos.toByteArray();
			DatagramPacket packet = new DatagramPacket(payload, payload.length,host, port);
			// This is UDP, so there is no acknowledgement, and a send failure is only printed.
			// host and port stay unset until setAddress runs (the "address" option or the target).
			client.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getAddress() {
		return address;
	}

	/**
	 * Expects host:port and splits on ":" after trimming, so "cachehost:11211" gives host
	 * cachehost and port 11211. Without a colon, ArrayIndexOutOfBoundsException is thrown, and the
	 * name is resolved here only once.
	 */
	public void setAddress(String address) throws UnknownHostException {
		System.out.println("设置MCAppender服务器地址为:" + address);
		this.address = address.trim();
		String tmp[] = this.address.split(":");
		this.ip = tmp[0];
		host = InetAddress.getByName(this.ip);
		this.port = Integer.parseInt(tmp[1]);
	}
}
