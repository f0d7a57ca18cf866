// Stand-in for the framework class com.valvalio.service.client.ServiceFactory (the framework itself is not available).
package com.valvalio.service.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.service.ServiceConstants;
import com.valvalio.service.client.http.IHttpClientAdapter;
import com.valvalio.service.invoker.ServiceInvoker;
import com.valvalio.service.session.SessionManager;

/**
 * Calls services by name. In-process through {@link ServiceInvoker} (a sub-service call when a
 * service is running on the thread), or remote over HTTP when setting {@code service.http.url} or
 * {@code service.router.naming.origin} is set: the {@link IHttpClientAdapter} named by setting
 * {@code service.http.client} gives the URL and the request body, the body is POSTed and the
 * adapter turns the reply into the output. Calls made while the adapter looks the URL up run
 * in-process (the naming service).
 */
public final class ServiceFactory {

    private static final Logger log = Logger.getLogger(ServiceFactory.class);

    public static final String DEFAULT_HTTP_CLIENT = "com.valvalio.biz.client.http.HttpClientAdapter";

    private static final ThreadLocal<Boolean> LOOKING_UP = new ThreadLocal<Boolean>();

    private static volatile IHttpClientAdapter adapter;

    private ServiceFactory() {
    }

    public static IDataOutput call(String svcName, IDataInput input) throws Exception {
        IDataInput in = input == null ? new DataInput() : input;
        if (isRemote()) {
            return callRemote(svcName, in);
        }
        if (SessionManager.getInstance().inService()) {
            return ServiceInvoker.subServiceInvoke(svcName, in);
        }
        return ServiceInvoker.mainServiceInvoke(svcName, in);
    }

    private static boolean isRemote() {
        if (LOOKING_UP.get() != null) {
            return false;
        }
        return GlobalCfg.getProperty("service.http.url", "").trim().length() > 0
                || GlobalCfg.getProperty("service.router.naming.origin", "").trim().length() > 0;
    }

    private static IDataOutput callRemote(String svcName, IDataInput input) throws Exception {
        IHttpClientAdapter client = getAdapter();
        input.getHead().put(ServiceConstants.X_SERVICE_NAME, svcName);
        String url;
        LOOKING_UP.set(Boolean.TRUE);
        try {
            url = client.getServiceUrl(input);
        } finally {
            LOOKING_UP.remove();
        }
        String body = client.buildPostDataString(input);
        String charset = input.getHead().getString("X_CHARSET", GlobalCfg.getCharset());
        if (log.isDebugEnabled()) {
            log.debug("remote call " + svcName + " -> " + url);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(Integer.parseInt(GlobalCfg.getProperty("service.http.connect.timeout", "10000").trim()));
            conn.setReadTimeout(Integer.parseInt(GlobalCfg.getProperty("service.http.read.timeout", "60000").trim()));
            conn.setRequestProperty("Content-Type", "text/plain; charset=" + charset);
            byte[] bytes = body.getBytes(charset);
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String reply = in == null ? null : read(in, replyCharset(conn.getContentType(), charset));
            if (status >= 400 && (reply == null || !(reply.startsWith("{") || reply.startsWith("[")))) {
                throw new Exception("服务[" + svcName + "]远程调用失败: HTTP " + status + " " + url);
            }
            return client.buildDataOutput(input, reply == null ? null : reply.trim());
        } finally {
            conn.disconnect();
        }
    }

    private static String replyCharset(String contentType, String fallback) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length()).replace("\"", "").trim();
                }
            }
        }
        return fallback;
    }

    private static String read(InputStream in, String charset) throws Exception {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0;) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), charset);
        } finally {
            in.close();
        }
    }

    private static IHttpClientAdapter getAdapter() throws Exception {
        if (adapter == null) {
            synchronized (ServiceFactory.class) {
                if (adapter == null) {
                    String className = GlobalCfg.getProperty("service.http.client", DEFAULT_HTTP_CLIENT);
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    if (loader == null) {
                        loader = ServiceFactory.class.getClassLoader();
                    }
                    adapter = (IHttpClientAdapter) Class.forName(className.trim(), true, loader).newInstance();
                }
            }
        }
        return adapter;
    }
}
