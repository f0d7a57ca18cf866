// Stand-in for the framework class com.valvalio.message.server.comet.impl.Connection (the framework itself is not available).
package com.valvalio.message.server.comet.impl;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

import com.valvalio.common.data.IData;
import com.valvalio.message.config.MSGServerCfg;
import com.valvalio.message.server.comet.IConnection;
import com.valvalio.service.util.DataCompatibility;

/**
 * One HTTP request on a channel. The framework parses the path and query, then calls
 * {@link #processRequest}; a request that the subclass does not answer stays open (long-poll)
 * until a message, the idle timeout or the client ends it. Every reply closes the channel.
 */
public abstract class Connection implements IConnection {

    private static final Logger log = Logger.getLogger(Connection.class);

    private Channel channel;
    private String sessionId;
    private String path;
    private boolean received;
    private boolean responded;

    protected Connection() {
    }

    /** Binds the connection to its channel; called by ConnectionManager.createConnection. */
    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    public String getID() {
        return String.valueOf(channel.getId());
    }

    public String getSessionID() {
        return sessionId;
    }

    public void setSessionID(String sessionId) {
        this.sessionId = sessionId;
    }

    /** Path of the current request, without the query. */
    public String getPath() {
        return path;
    }

    /** First value of a query parameter, or null. */
    public String getParameter(String name, Map<String, List<String>> queryParams) {
        List<String> values = queryParams == null ? null : queryParams.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Handles one request; the subclass answers it or leaves it waiting. */
    public abstract void processRequest(HttpRequest request, Map<String, List<String>> queryParams) throws Exception;

    public void receive(HttpRequest request) {
        QueryStringDecoder decoder = new QueryStringDecoder(request.getUri(), Charset.forName(MSGServerCfg.COMET_CHARSET));
        synchronized (this) {
            path = decoder.getPath();
            received = true;
            responded = false;
        }
        try {
            processRequest(request, decoder.getParameters());
        } catch (Exception e) {
            log.error("comet request " + request.getUri() + " failed", e);
            offer(buildContent(-1, String.valueOf(e.getMessage())));
        }
    }

    public synchronized boolean isWaiting() {
        return received && !responded && channel.isConnected();
    }

    public synchronized boolean offer(String content) {
        if (!isWaiting()) {
            return false;
        }
        write(content);
        return true;
    }

    public synchronized void httpResponse(String body) throws Exception {
        if (responded) {
            throw new IllegalStateException("connection " + getID() + " has already answered its request");
        }
        write(body);
    }

    private void write(String body) {
        responded = true;
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        byte[] bytes = body.getBytes(Charset.forName(MSGServerCfg.COMET_CHARSET));
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=" + MSGServerCfg.COMET_CHARSET);
        response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, bytes.length);
        response.headers().set(HttpHeaders.Names.CACHE_CONTROL, "no-cache");
        response.headers().set(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
        response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE);
        response.setContent(ChannelBuffers.wrappedBuffer(bytes));
        channel.write(response).addListener(ChannelFutureListener.CLOSE);
    }

    /** Reply text {@code {"code":<code>,"msg":"<msg>"}}: -1 error, 0 timeout, 1 done. */
    public static String buildContent(int code, String msg) {
        return buildContent(code, msg, null);
    }

    /** Reply text with a message: {@code {"code":2,"msg":"ok","data":{...}}}. */
    public static String buildContent(int code, String msg, IData data) {
        StringBuilder sb = new StringBuilder("{\"code\":").append(code).append(",\"msg\":\"");
        String text = msg == null ? "" : msg;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
        if (data != null) {
            sb.append(",\"data\":").append(DataCompatibility.toString(data));
        }
        return sb.append('}').toString();
    }
}
