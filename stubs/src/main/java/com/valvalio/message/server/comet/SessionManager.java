// Stand-in for the framework class com.valvalio.message.server.comet.SessionManager (the framework itself is not available).
package com.valvalio.message.server.comet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.valvalio.common.data.IData;
import com.valvalio.message.config.MSGServerCfg;

/** The browser sessions of the comet server, by unique id, and message routing to them. */
public final class SessionManager {

    private static final Map<String, ISession> sessions = new ConcurrentHashMap<String, ISession>();

    private SessionManager() {
    }

    public static ISession get(String uniqueId) {
        return uniqueId == null ? null : sessions.get(uniqueId);
    }

    public static <T extends ISession> T createSession(Class<T> type) {
        try {
            return type.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create session " + type.getName(), e);
        }
    }

    /** Registers the session under its unique id, dropping sessions that have expired. */
    public static void add(ISession session) {
        removeExpired();
        sessions.put(session.getUniqueID(), session);
    }

    public static void removeByUniqueId(String uniqueId) {
        if (uniqueId != null) {
            sessions.remove(uniqueId);
        }
    }

    public static void sendMessageByUniqueId(String uniqueId, IData data) {
        ISession session = get(uniqueId);
        if (session != null) {
            session.sendMessage(data);
        }
    }

    public static void sendMessageByGroupTag(String groupTag, IData data) {
        for (ISession session : live()) {
            if (groupTag != null && groupTag.equals(session.getGroupTag())) {
                session.sendMessage(data);
            }
        }
    }

    public static void sendMessageToAll(IData data) {
        for (ISession session : live()) {
            session.sendMessage(data);
        }
    }

    /** To every session whose attribute {@code name} equals {@code value}. */
    public static void sendMessageByAttribute(String name, String value, IData data) {
        for (ISession session : live()) {
            if (value != null && value.equals(session.getAttribute(name))) {
                session.sendMessage(data);
            }
        }
    }

    /** To every session whose attribute {@code name} is one of {@code values}. */
    public static void sendMessageByAttribute(String name, Set<String> values, IData data) {
        for (ISession session : live()) {
            Object value = session.getAttribute(name);
            if (value != null && values != null && values.contains(value)) {
                session.sendMessage(data);
            }
        }
    }

    private static List<ISession> live() {
        removeExpired();
        return new ArrayList<ISession>(sessions.values());
    }

    private static void removeExpired() {
        long now = System.currentTimeMillis();
        for (Iterator<ISession> it = sessions.values().iterator(); it.hasNext();) {
            if (it.next().isExpired(now, MSGServerCfg.COMET_SESSION_TIMEOUT)) {
                it.remove();
            }
        }
    }
}
