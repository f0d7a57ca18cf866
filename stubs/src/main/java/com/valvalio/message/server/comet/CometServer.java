// Stand-in for the framework class com.valvalio.message.server.comet.CometServer (the framework itself is not available).
package com.valvalio.message.server.comet;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

import com.valvalio.message.config.MSGServerCfg;

/**
 * The comet message server (netty 3). Arguments: {@code [pipelineFactoryClass [port]]}; without them
 * the settings {@code message.comet.pipeline.factory} and {@code message.comet.port} apply. It runs
 * until the process is stopped.
 */
public final class CometServer {

    private static final Logger log = Logger.getLogger(CometServer.class);

    private CometServer() {
    }

    public static void main(String[] args) throws Exception {
        String factoryName = args.length > 0 ? args[0] : MSGServerCfg.COMET_PIPELINE_FACTORY;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : MSGServerCfg.COMET_SERVER_PORT;
        if (factoryName == null || factoryName.trim().length() == 0) {
            System.err.println("usage: CometServer <ChannelPipelineFactory class> [port]"
                    + " (or set message.comet.pipeline.factory)");
            System.exit(2);
        }
        ChannelPipelineFactory factory = (ChannelPipelineFactory) Class.forName(factoryName.trim()).newInstance();

        final ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(factory);
        bootstrap.setOption("reuseAddress", true);
        bootstrap.setOption("child.tcpNoDelay", true);
        final Channel server = bootstrap.bind(new InetSocketAddress(MSGServerCfg.COMET_SERVER_HOST, port));
        log.info("comet server listening on " + server.getLocalAddress() + " with " + factoryName);
        System.out.println("comet server listening on " + server.getLocalAddress());

        Runtime.getRuntime().addShutdownHook(new Thread("comet-server-stop") {
            @Override
            public void run() {
                server.close().awaitUninterruptibly();
            }
        });
        server.getCloseFuture().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
    }
}
