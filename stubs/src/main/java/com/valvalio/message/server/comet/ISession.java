// Stand-in for the framework class com.valvalio.message.server.comet.ISession (the framework itself is not available).
package com.valvalio.message.server.comet;

import com.valvalio.common.data.IData;

/** A browser session of the comet server: the connections that long-poll for it and the messages held for it. */
public interface ISession {

    String getUniqueID();

    void setUniqueID(String uniqueId);

    String getGroupTag();

    void setGroupTag(String groupTag);

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    /** Adds a connection; a message already held for the session answers it at once. */
    void addConnectionID(String connectionId);

    void removeConnectionID(String connectionId);

    /** Answers every waiting connection with the message, or holds it until one polls. */
    void sendMessage(IData data);

    /** True when no connection is open and the session was last used more than {@code timeout} ms ago. */
    boolean isExpired(long now, long timeout);
}
