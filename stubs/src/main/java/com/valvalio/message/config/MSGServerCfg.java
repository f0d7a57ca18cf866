// Stand-in for the framework class com.valvalio.message.config.MSGServerCfg (the framework itself is not available).
package com.valvalio.message.config;

import com.valvalio.common.config.GlobalCfg;

/** Settings of the comet message server, read once from {@link GlobalCfg}. */
public final class MSGServerCfg {

    /** Address the comet server binds to ({@code message.comet.host}). */
    public static final String COMET_SERVER_HOST = GlobalCfg.getProperty("message.comet.host", "127.0.0.1");

    /** Port the comet server listens on ({@code message.comet.port}); msg.xml names the same port. */
    public static final int COMET_SERVER_PORT = Integer.parseInt(GlobalCfg.getProperty("message.comet.port", "8090"));

    /** Class name of the netty-3 ChannelPipelineFactory the server uses ({@code message.comet.pipeline.factory}). */
    public static final String COMET_PIPELINE_FACTORY = GlobalCfg.getProperty("message.comet.pipeline.factory");

    /** Milliseconds a long-poll waits before it is answered empty ({@code message.comet.connection.timeout}). */
    public static final long COMET_CONNECTION_TIMEOUT = Long.parseLong(
            GlobalCfg.getProperty("message.comet.connection.timeout", "30000"));

    /** Whether {@code POST /push} is accepted ({@code message.comet.http.push}). */
    public static final boolean COMET_SERVER_HTTP_PUSH = Boolean.parseBoolean(
            GlobalCfg.getProperty("message.comet.http.push", "true"));

    /** Charset of requests and replies ({@code message.comet.charset}). */
    public static final String COMET_CHARSET = GlobalCfg.getProperty("message.comet.charset", "UTF-8");

    /** Milliseconds a session without any open connection is kept ({@code message.comet.session.timeout}). */
    public static final long COMET_SESSION_TIMEOUT = Long.parseLong(
            GlobalCfg.getProperty("message.comet.session.timeout", "300000"));

    private MSGServerCfg() {
    }
}
