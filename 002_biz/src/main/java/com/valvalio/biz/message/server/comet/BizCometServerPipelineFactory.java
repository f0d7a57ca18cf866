/*
 * Builds each comet channel's Netty pipeline, which decodes HTTP requests, joins their chunks and
 * encodes responses. It also raises an idle event when a connection stays write-idle too long, and
 * then hands requests to the business comet handler.
 */
package com.valvalio.biz.message.server.comet;

import com.valvalio.message.config.MSGServerCfg;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

public class BizCometServerPipelineFactory implements ChannelPipelineFactory {
	/**
	 * One static wheel timer is shared by the idle handlers of every pipeline built here.
	 */
	private final static Timer timer = new HashedWheelTimer();

    public BizCometServerPipelineFactory() {
        super();
    }

    /**
     * The aggregator caps a joined request body at 1048576 bytes (1 MiB). The negative reader and
     * all-idle times switch those checks off, so only write idleness of COMET_CONNECTION_TIMEOUT
     * milliseconds triggers an event. That event reaches the idle-aware handler placed directly
     * after it.
     */
    public ChannelPipeline getPipeline() throws Exception {
        // Create a default pipeline implementation.
        return Channels.pipeline(new ChannelHandler[] {
		        new HttpRequestDecoder(), 
		        new HttpChunkAggregator(1048576),
		        new HttpResponseEncoder(),
		        new IdleStateHandler(timer, -1L, MSGServerCfg.COMET_CONNECTION_TIMEOUT, -1L,  TimeUnit.MILLISECONDS),
		        new BizCometServerIdleStateAwareChannelHandler(),
		        new BizCometServerHandler()
        });
    }
}
