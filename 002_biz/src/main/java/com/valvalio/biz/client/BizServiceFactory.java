/*
 * Sends one service request as an HTTP POST to the given URL and returns the parsed reply. The
 * caller's head entries, the service name and the catch flag are first merged into the request
 * head. HttpClientAdapter builds the body, which is optionally rewritten to bude form. The body is
 * encoded with the head's X_CHARSET, and the reply is decoded with the charset the server
 * declares, if it declares one. The adapter then parses the reply into the head and data of a new
 * ServiceResponse. The connection is closed on every path out of the call.
 */
package com.valvalio.biz.client;

import com.valvalio.biz.client.http.HttpClientAdapter;
import com.valvalio.biz.data.ServiceRequest;
import com.valvalio.biz.data.ServiceResponse;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.service.util.DataCompatibility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 按地址调用远程服务(HTTP服务接口): 请求串的组织与返回结果的解析由HttpClientAdapter完成
 */
public final class BizServiceFactory {

	private BizServiceFactory() {
	}

	/**
	 * @param url 服务地址
	 * @param svcname 服务名(X_TRANS_CODE)
	 * @param request 请求数据
	 * @param head 附加的请求头(员工、路由地州等), 可为null
	 * @param isBude true: 请求串按bude(KEY=VALUE&...)格式发送, false: 按wade格式
	 * @param isCatch true: 返回编码不为0时结果放在返回头中, false: 抛出异常
	 * @param soTimeout 读超时(毫秒)
	 * @param connectTimeout 连接超时(毫秒)
	 */
	public static ServiceResponse call(String url, String svcname, ServiceRequest request, IData head, boolean isBude,
			boolean isCatch, int soTimeout, int connectTimeout) throws Exception {
		// The caller's head goes in first, so the X_SERVICE_NAME and _IS_CATCH entries put next
		// replace any same keys from it. This changes the head of the request object passed in.
		if (head != null)
			request.getHead().putAll(head);
		request.getHead().put("X_SERVICE_NAME", svcname);
		request.getHead().put("_IS_CATCH", String.valueOf(isCatch));

		HttpClientAdapter adapter = new HttpClientAdapter();
		String body = adapter.buildPostDataString(request);
		if (isBude)
			body = DataCompatibility.toBudeString(DataCompatibility.createDataMap(body));
		// Read after the merge, so a caller can set X_CHARSET through head. Both the Content-Type
		// header and the body encoding depend on it.
		String charset = request.getHead().getString("X_CHARSET");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(connectTimeout);
			// Both timeouts are in milliseconds; HttpURLConnection treats 0 as no timeout.
			conn.setReadTimeout(soTimeout);
			conn.setRequestProperty("Content-Type", "text/plain; charset=" + charset);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(charset));
			out.close();

			// Any status other than 200 throws with the status and URL, and the reply body is not
			// read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("服务[" + svcname + "]调用失败: HTTP " + conn.getResponseCode() + " " + url);

			// 返回串按应答的字符集解码
			String contentType = conn.getContentType();
			if (contentType != null && contentType.indexOf("charset=") != -1)
				charset = contentType.substring(contentType.indexOf("charset=") + 8).trim();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Reads in 8 KB blocks until end of stream, so the whole reply is in memory before it
			// is decoded.
			for (int n; (n = in.read(buf)) != -1;)
				reply.write(buf, 0, n);
			in.close();

			// The reply text is trimmed before parsing. The adapter also gets the original request
			// when building the output.
			IDataOutput output = adapter.buildDataOutput(request, new String(reply.toByteArray(), charset).trim());
			ServiceResponse response = new ServiceResponse();
			response.setHead(output.getHead());
			response.setData(output.getData());
			return response;
		} finally {
			conn.disconnect();
		}
	}
}
