// Stand-in for the framework class com.valvalio.message.server.comet.impl.Session (the framework itself is not available).
package com.valvalio.message.server.comet.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import com.valvalio.common.data.IData;
import com.valvalio.message.server.comet.ConnectionManager;
import com.valvalio.message.server.comet.IConnection;
import com.valvalio.message.server.comet.ISession;

/** A session keyed by its unique id; messages that find no waiting connection are held (oldest first). */
public class Session implements ISession {

    /** Most messages held for a session that nobody polls; the oldest is dropped beyond this. */
    private static final int MAX_PENDING = 100;

    private String uniqueId;
    private String groupTag;
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final Set<String> connectionIds = new LinkedHashSet<String>();
    private final LinkedList<String> pending = new LinkedList<String>();
    private long lastAccess = System.currentTimeMillis();

    public Session() {
    }

    public synchronized String getUniqueID() {
        return uniqueId;
    }

    public synchronized void setUniqueID(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public synchronized String getGroupTag() {
        return groupTag;
    }

    public synchronized void setGroupTag(String groupTag) {
        this.groupTag = groupTag;
    }

    public synchronized Object getAttribute(String name) {
        return attributes.get(name);
    }

    public synchronized void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public synchronized void addConnectionID(String connectionId) {
        connectionIds.add(connectionId);
        lastAccess = System.currentTimeMillis();
        if (!pending.isEmpty()) {
            IConnection conn = ConnectionManager.get(connectionId);
            if (conn != null && conn.offer(pending.getFirst())) {
                pending.removeFirst();
            }
        }
    }

    public synchronized void removeConnectionID(String connectionId) {
        connectionIds.remove(connectionId);
        lastAccess = System.currentTimeMillis();
    }

    public synchronized void sendMessage(IData data) {
        String content = Connection.buildContent(2, "ok", data);
        boolean delivered = false;
        for (Iterator<String> it = connectionIds.iterator(); it.hasNext();) {
            IConnection conn = ConnectionManager.get(it.next());
            if (conn == null) {
                it.remove();
            } else if (conn.offer(content)) {
                delivered = true;
            }
        }
        if (!delivered) {
            pending.addLast(content);
            if (pending.size() > MAX_PENDING) {
                pending.removeFirst();
            }
        }
    }

    public synchronized boolean isExpired(long now, long timeout) {
        for (Iterator<String> it = connectionIds.iterator(); it.hasNext();) {
            if (ConnectionManager.get(it.next()) == null) {
                it.remove();
            }
        }
        return connectionIds.isEmpty() && now - lastAccess > timeout;
    }

    @Override
    public synchronized String toString() {
        return "Session[" + uniqueId + ", group=" + groupTag + ", " + attributes + ", connections=" + connectionIds
                + ", pending=" + pending.size() + "]";
    }
}
