// Stand-in for the framework class com.valvalio.sna.SessionFactory (the framework itself is not available).
package com.valvalio.sna;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * In-process registry of the staff who are online: for each staff id, the web session ids it is
 * logged in with and the time each was last active.
 */
public final class SessionFactory {

    private static final Logger log = Logger.getLogger(SessionFactory.class);

    private static final SessionFactory INSTANCE = new SessionFactory();

    private final Map<String, Map<String, Long>> online = new ConcurrentHashMap<String, Map<String, Long>>();

    private SessionFactory() {
    }

    public static SessionFactory getInstance() {
        return INSTANCE;
    }

    /** Registers a login of the staff with the web session id. */
    public void addOnLine(String staffId, String sessionId) {
        if (staffId == null || sessionId == null) {
            return;
        }
        Map<String, Long> sessions = online.get(staffId);
        if (sessions == null) {
            online.putIfAbsent(staffId, new ConcurrentHashMap<String, Long>());
            sessions = online.get(staffId);
        }
        sessions.put(sessionId, System.currentTimeMillis());
        if (log.isDebugEnabled()) {
            log.debug("online: " + staffId + " " + sessionId);
        }
    }

    /** Removes the staff's web session; the staff is gone once no session is left. */
    public void removeOnLine(String staffId, String sessionId) {
        if (staffId == null) {
            return;
        }
        Map<String, Long> sessions = online.get(staffId);
        if (sessions == null) {
            return;
        }
        if (sessionId != null) {
            sessions.remove(sessionId);
        }
        if (sessions.isEmpty()) {
            online.remove(staffId);
        }
    }

    /** Marks every session of the staff as active now. */
    public void activeOnLine(String staffId) {
        if (staffId == null) {
            return;
        }
        Map<String, Long> sessions = online.get(staffId);
        if (sessions == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : sessions.entrySet()) {
            entry.setValue(now);
        }
    }
}
