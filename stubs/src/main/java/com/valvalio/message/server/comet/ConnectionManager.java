// Stand-in for the framework class com.valvalio.message.server.comet.ConnectionManager (the framework itself is not available).
package com.valvalio.message.server.comet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;

import com.valvalio.message.server.comet.impl.Connection;

/** The open connections of the comet server, by connection id (the channel id). */
public final class ConnectionManager {

    private static final Map<String, IConnection> connections = new ConcurrentHashMap<String, IConnection>();

    private ConnectionManager() {
    }

    public static IConnection get(Integer channelId) {
        return channelId == null ? null : get(String.valueOf(channelId));
    }

    public static IConnection get(String connectionId) {
        return connectionId == null ? null : connections.get(connectionId);
    }

    /** A new connection of the given class (public no-arg constructor) bound to the channel; not yet registered. */
    public static <T extends Connection> T createConnection(Class<T> type, Channel channel) {
        try {
            T conn = type.newInstance();
            conn.setChannel(channel);
            return conn;
        } catch (Exception e) {
            throw new IllegalStateException("cannot create connection " + type.getName(), e);
        }
    }

    public static void add(IConnection conn) {
        connections.put(conn.getID(), conn);
    }

    public static IConnection remove(String connectionId) {
        return connections.remove(connectionId);
    }
}
