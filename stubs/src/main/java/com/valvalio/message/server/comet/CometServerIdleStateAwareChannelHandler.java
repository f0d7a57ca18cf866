// Stand-in for the framework class com.valvalio.message.server.comet.CometServerIdleStateAwareChannelHandler (the framework itself is not available).
package com.valvalio.message.server.comet;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;

import com.valvalio.message.server.comet.impl.Connection;

/** Ends an idle channel: a long-poll still waiting is answered {@code {"code":0,"msg":"timeout"}}, any other is closed. */
public class CometServerIdleStateAwareChannelHandler extends IdleStateAwareChannelHandler {

    @Override
    public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception {
        IConnection conn = ConnectionManager.get(ctx.getChannel().getId());
        if (conn == null || !conn.offer(Connection.buildContent(0, "timeout"))) {
            ctx.getChannel().close();
        }
    }
}
