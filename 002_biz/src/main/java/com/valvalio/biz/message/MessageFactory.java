/*
 * Pushes messages to configured cluster addresses as HTTP POSTs written by hand over a raw socket.
 * The static sendMessage entry points go through a lazily built singleton, which loads the XML
 * config and creates one shared SocketClient. A group name, or the default group, is looked up,
 * and each of its cluster addresses becomes a push URL. sendByPushUrl then turns the message map
 * into a form-encoded body. The POST runs on a cached thread pool after a delay, so callers return
 * before any network work and never see push failures, which are only logged.
 */
package com.valvalio.biz.message;

import com.valvalio.biz.message.xmlconfig.MessageGroup;
import com.valvalio.biz.message.xmlconfig.MessageXml;
import org.apache.commons.lang3.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class MessageFactory {
	static final transient Logger log = Logger.getLogger(MessageFactory.class);
	/** socket连接超时时间 */
	static final transient int CONNECT_TIMEOUT = 3 * 1000;
	/** socket读取超时时间 */
	static final transient int READ_TIMEOUT = 60 * 1000;
	// 系统消息缓存URL，减少解析URL的次数
	static final transient Map<String, URL> urls = new ConcurrentHashMap<String, URL>(10);
	/**
	 * Every push runs on a thread from this pool; its threads are non-daemon, so queued pushes
	 * still finish after the caller returns.
	 */
	static final transient ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
	/**
	 * One client is shared by all push threads; it stays null until getInstance runs, and every
	 * send path goes through getInstance first.
	 */
	static transient SocketClient client = null;
	static volatile MessageFactory instance = null;

	public static String getDefaultAccess() {
		return getInstance().defaultAccess();
	}

	public static String getDefaultType() {
		return getInstance().defaultType();
	}

	public static String getGroupAccess(String group) {
		return getInstance().groupAccess(group);
	}

	public static void sendMessage(Map<String, Object> message) throws Exception {
		getInstance().send(message);
	}

	public static void sendMessage(String group, Map<String, Object> message) throws Exception {
		getInstance().send(group, message);
	}

	public static void sendMessageByPushUrl(String pushUrl, Map<String, Object> message) throws Exception {
		getInstance().sendByPushUrl(pushUrl, message);
	}

	static MessageFactory getInstance() {
		if (null == instance) {
			synchronized (MessageFactory.class) {
				// The XML config is loaded and the client created before instance is assigned, so
				// a non-null instance means setup is done.
				if (null == instance) {
					MessageXml.load();
					client = new SocketClient();
					instance = new MessageFactory();
				}
			}
		}
		return instance;
	}

	/**
	 * The cache may be hit from several callers at once. A malformed URL is never cached and is
	 * retried on every call; it gives null.
	 */
	static URL getCacheURL(String url) {
		URL cacheUrl = urls.get(url);
		if (cacheUrl == null) {
			try {
				cacheUrl = new URL(url);
				urls.put(url, cacheUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return cacheUrl;
	}

	String defaultAccess() {
		return MessageXml.getDefaultAccess();
	}

	String defaultType() {
		return MessageXml.getDefaultType();
	}

	String groupAccess(String group) {
		return MessageXml.getGroupAccess(group);
	}

	String buildPushUrl(String address) {
		return MessageXml.buildPushUrl(address);
	}

	@SuppressWarnings("unchecked")
	void send(Map<String, Object> message) throws Exception {
		MessageGroup defGroup = MessageXml.getDefaultGroup();
		if (null == defGroup) {
			return;
		}
		send(defGroup, message);
	}

	@SuppressWarnings("unchecked")
	void send(String group, Map<String, Object> message) throws Exception {
		MessageGroup msgGroup = MessageXml.getGroup(group);
		if (null == msgGroup) {
			return;
		}
		send(msgGroup, message);
	}

	void send(MessageGroup group, Map<String, Object> message) throws Exception {
		// A TreeSet, so each address is pushed once, in sorted order; a null or empty set sends
		// nothing.
		TreeSet<String> address = group.getClusterAddress();
		if (address != null && address.size() > 0) {
			for (String addr : address) {
				sendByPushUrl(buildPushUrl(addr), message);
			}
		}
	}

	@SuppressWarnings("unchecked")
	void sendByPushUrl(String pushUrl, Map<String, Object> message) throws Exception {
		// A null or empty message, or one without CONTENT, is dropped silently before any URL
		// lookup or thread work.
		if (message == null || message.size() <= 0) {
			return;
		}

		// These values are cast to String, so a value of another type throws ClassCastException
		// back to the caller.
		String sessionId = (String) message.get("SESSION_ID");
		String staffId = (String) message.get("STAFF_ID");
		String departCode = (String) message.get("DEPART_CODE");
		String eparchyCode = (String) message.get("EPARCHY_CODE");
		Map<String, Object> content = (Map<String, Object>) message.get("CONTENT");
		if (content == null) {
			return;
		}
		List<String> params = new ArrayList<String>();
		// The blank test trims, but the untrimmed value is what gets encoded.
		if (sessionId != null && !"".equals(sessionId.trim())) {
			params.add("sessionId=" + URLEncoder.encode(sessionId, "UTF-8"));
		}
		if (staffId != null && !"".equals(staffId.trim())) {
			params.add("staffId=" + URLEncoder.encode(staffId, "UTF-8"));
		}
		if (departCode != null && !"".equals(departCode.trim())) {
			params.add("departCode=" + URLEncoder.encode(departCode, "UTF-8"));
		}
		if (eparchyCode != null && !"".equals(eparchyCode.trim())) {
			params.add("eparchyCode=" + URLEncoder.encode(eparchyCode, "UTF-8"));
		}
		// Only content is required and always sent, encoded as UTF-8 JSON. The other parameters
		// are added only when they are non-blank, URL-encoded as UTF-8 too.
		params.add("content=" + URLEncoder.encode(JSONObject.fromObject(content).toString(), "UTF-8"));
		// 异步推送，延迟800毫秒后再向前台推送消息
		final URL url = getCacheURL(pushUrl);
		// An address that cannot be parsed is logged and dropped like an unreachable one.
		if (url == null) {
			log.error("地址错误[" + pushUrl + "]");
			return;
		}
		// With STAFF_ID "SUPERUSR" only, the body is "staffId=SUPERUSR&content=..." with the JSON
		// percent-encoded; the result is pure ASCII, so its character count is also its byte
		// length.
		final String input = StringUtils.join(params, "&");
		// The task is only queued here, so exceptions inside it are logged and never reach
		// sendMessage.
		cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// If the sleep is interrupted, the error is logged and the push still goes
					// ahead.
					Thread.sleep(800);
				} catch (InterruptedException e1) {
					log.error(e1.getMessage(), e1);
				}
				log.info("http push start, host:" + url.getHost() + ", port:" + url.getPort());
				if (log.isDebugEnabled()) {
					log.debug("input:" + input);
				}
				String output = null;
				try {
					// Only the URL's path is passed, so any query string in the push URL is not
					// sent.
					output = client.post(url.getHost(), url.getPort(), url.getPath(), input);
				} catch (Exception e) {
					log.error(e);
				}
				if (log.isDebugEnabled()) {
					log.debug("output:" + output);
				}
				log.info("http push complete");
			}
		});
	}

	// **************以下为消息推送的工具类**************/
	static class SocketClient {
		private static final byte CR = 0x0D; // '\r'
		private static final byte LF = 0x0A; // '\n'
		private static final byte[] CRLF = { CR, LF };
		/**
		 * Read timeout applied with setSoTimeout after connecting; the default constructor uses
		 * READ_TIMEOUT.
		 */
		private int timeout = READ_TIMEOUT;

		public SocketClient() {
		}

		public SocketClient(int timeout) {
			this.timeout = timeout;
		}

		public String post(String host, int port, String contextRoot, String content) throws Exception {
			return post(host, port, contextRoot, content, CONNECT_TIMEOUT);
		}

		/**
		 * Connect failures surface as IllegalArgumentException and failures while writing or
		 * reading as a wrapping Exception; both are caught and logged by the push task.
		 */
		public String post(String host, int port, String contextRoot, String content, int connectTimeout) throws Exception {
			String output = null;
			Socket socket = null;
			try {
				SocketAddress addr = new InetSocketAddress(host, port);
				socket = new Socket();
				socket.connect(addr, connectTimeout);
				socket.setTcpNoDelay(true);
				socket.setSoTimeout(timeout);
			} catch (IOException e) {
				throw new IllegalArgumentException("地址错误[http://" + host + ":" + port + contextRoot + "]");
			}

			OutputStream out = null;
			InputStream in = null;
			BufferedInputStream bis = null;
			// One buffer is reused by every read step; each of them copies it out and resets it,
			// so the next line starts empty.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
			try {
				try {
					out = socket.getOutputStream();
					in = socket.getInputStream();
					bis = new BufferedInputStream(in);
					
					// The Host header carries host and port.
					writeRequest(out, host + ":" + port, contextRoot, content.getBytes());
					output = readResponse(baos, bis);
				} catch (Exception e) {
					throw new Exception("网络异常或服务调用超时[" + e.getMessage() + "]", e);
				}
			} finally {
				try {
					if (bis != null) {
						bis.close();
					}
					if (out != null) {
						out.close();
					}
					if (socket != null) {
						socket.close();
					}
					baos.close();
				} catch (IOException e) {
					throw e;
				}
			}
			return output;
		}

		private void writeRequest(OutputStream out, String host, String contextRoot, byte[] bytes) throws IOException {
			out.write(("POST " + contextRoot + " HTTP/1.1").getBytes());
			out.write(CRLF);
			out.write("Content-Type: application/x-www-form-urlencoded".getBytes());
			out.write(CRLF);
			out.write("Accept-Language: zh-CN".getBytes());
			out.write(CRLF);
			out.write(("Host: " + host).getBytes());
			out.write(CRLF);
			out.write(("Content-Length: " + bytes.length).getBytes());
			out.write(CRLF);
			out.write("Connection: close".getBytes());
			out.write(CRLF);
			out.write("Cache-Control: no-cache".getBytes());
			out.write(CRLF);
			// The second CRLF ends the headers; the body follows with no further framing.
			out.write(CRLF);
			out.write(bytes);
			out.flush();
		}

		private byte[] readResponseBody(InputStream in, int contentLength) throws IOException {
			byte[] datas = new byte[contentLength];
			// Loops until exactly contentLength bytes are in the array, since one read may return
			// fewer.
			for (int cnt = 0; cnt < contentLength;) {
				cnt += in.read(datas, cnt, contentLength - cnt);
			}
			return datas;
		}

		private String readResponse(ByteArrayOutputStream baos, InputStream in) throws IOException {
			byte[] status = readStatusLine(baos, in);
			// Byte 9 of a line like "HTTP/1.1 200 OK" is the first digit of the status code, and
			// 50 is the character '2'.
			if (status[9] != 50) {// 非2xx
				byte[] info = readError(baos, in); // error流简单读取即可
				if (log.isDebugEnabled()) {
					log.debug(new String(info, "UTF-8"));
				}
				// substring(9, 12) is the three-digit code, e.g. "HTTP/1.1 404 Not Found" gives
				// "404".
				return "服务端返回异常：" + new String(status).substring(9, 12);
			} else {
				Map<String, String> headers = readHeaders(baos, in);
				// Without a Content-Length header (e.g. a chunked reply) the body is read to the
				// end of the stream, which "Connection: close" ends.
				String contentLength = headers.get("Content-Length");
				byte[] body = contentLength == null ? readError(baos, in) : readResponseBody(in, Integer.valueOf(contentLength.trim()));
				// Decoded with the platform default charset.
				return new String(body);
			}
		}

		private Map<String, String> readHeaders(ByteArrayOutputStream baos, InputStream in) throws IOException {
			// Case-insensitive keys, so "content-length" still matches the lookup below.
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			String[] array;
			// Stops at the first line without a colon, which is the blank line ending the headers.
			while (null != (array = readLine(baos, in))) {
				headers.put(array[0], array[1]);
			}
			return headers;
		}

		private byte[] readStatusLine(ByteArrayOutputStream baos, InputStream in) throws IOException {
			byte[] rtn = null;
			boolean eol = false;
			byte[] b = new byte[1];
			// A CR sets the end-of-line flag and is never stored; a following LF ends the line
			// without storing either byte.
			while (in.read(b, 0, 1) != -1) {
				if (CR == b[0]) {
					eol = true;
					continue;
				}
				if (eol && LF == b[0]) {
					break;
				}
				eol = false;
				baos.write(b, 0, 1);
			}
			rtn = baos.toByteArray();
			baos.reset();
			return rtn;
		}

		private byte[] readError(ByteArrayOutputStream baos, InputStream in) throws IOException {
			byte[] rtn = null;
			byte[] b = new byte[1];
			// Reads to end of stream, which relies on the server closing the connection.
			while (in.read(b, 0, 1) != -1) {
				baos.write(b, 0, 1);
			}
			rtn = baos.toByteArray();
			baos.reset();
			return rtn;
		}

		private String[] readLine(ByteArrayOutputStream baos, InputStream in) throws IOException {
			byte[] rtn = null;
			int index = 0;
			int colonIndex = 0;
			boolean eol = false;
			byte[] b = new byte[1];
			while (in.read(b, 0, 1) != -1) {
				// index counts every byte read, CR included, so colonIndex below is 1-based.
				index++;
				if (CR == b[0]) {
					eol = true;
					continue;
				}
				if (eol && LF == b[0]) {
					index = 0;
					break;
				}
				if (':' == b[0] && colonIndex == 0) {
					colonIndex = index;
				}
				eol = false;
				baos.write(b, 0, 1);
			}
			rtn = baos.toByteArray();
			baos.reset();
			String[] array = null;
			if (colonIndex > 0) {
				// colonIndex is the 1-based position of the first ':', so colonIndex - 1 ends the name just
				// before the colon. colonIndex + 1 skips the colon and one space after it, e.g.
				// "Content-Length: 12" gives "Content-Length" and "12".
				array = new String[] { new String(Arrays.copyOfRange(rtn, 0, colonIndex - 1)), new String(Arrays.copyOfRange(rtn, colonIndex + 1, rtn.length)) };
			}
			return array;
		}
	}

	/**
	 * 下面的main方法仅用于测试Message是否能够正常发送
	 */
	public static void main(String[] args) throws Exception {
		// Sends through the default group with only STAFF_ID set, so only staffId and content go
		// into the body.
		Map<String, Object> content = new HashMap<String, Object>();
		content.put("TYPE", "002");
		content.put("TOPIC", "标题");
		content.put("INFO_ID", "34232131");

		Map<String, Object> message = new HashMap<String, Object>();
		message.put("STAFF_ID", "SUPERUSR");
		message.put("CONTENT", content);

		// 测试消息数据
		MessageFactory.sendMessage(message);
	}
}
