// Stand-in for the framework class com.valvalio.message.server.comet.IConnection (the framework itself is not available).
package com.valvalio.message.server.comet;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpRequest;

/** One HTTP connection (netty-3 channel) of the comet server; it answers one request. */
public interface IConnection {

    /** Id of the connection: the channel id as text. */
    String getID();

    Channel getChannel();

    String getSessionID();

    void setSessionID(String sessionId);

    /** Takes the request received on the channel and processes it. */
    void receive(HttpRequest request);

    /** True while a request is held open (long-poll) and not yet answered. */
    boolean isWaiting();

    /** Answers the request held open with {@code content}; false when none is waiting. */
    boolean offer(String content);

    /** Writes the HTTP reply to the request and closes the channel. */
    void httpResponse(String body) throws Exception;
}
