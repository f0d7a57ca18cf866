// Stand-in for the framework class com.valvalio.message.server.comet.CometServerHandler (the framework itself is not available).
package com.valvalio.message.server.comet;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpRequest;

/** Last handler of the comet pipeline: hands each HTTP request to the connection of its channel. */
public abstract class CometServerHandler extends SimpleChannelUpstreamHandler {

    private static final Logger log = Logger.getLogger(CometServerHandler.class);

    /** The connection of the channel (created and registered on its first request). */
    public abstract IConnection createConnection(Channel ch);

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (e.getMessage() instanceof HttpRequest) {
            createConnection(ctx.getChannel()).receive((HttpRequest) e.getMessage());
        } else {
            ctx.sendUpstream(e);
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        IConnection conn = ConnectionManager.remove(String.valueOf(ctx.getChannel().getId()));
        if (conn != null && conn.getSessionID() != null) {
            ISession session = SessionManager.get(conn.getSessionID());
            if (session != null) {
                session.removeConnectionID(conn.getID());
            }
        }
        super.channelClosed(ctx, e);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        log.warn("comet channel " + ctx.getChannel().getId() + ": " + e.getCause());
        ctx.getChannel().close();
    }
}
