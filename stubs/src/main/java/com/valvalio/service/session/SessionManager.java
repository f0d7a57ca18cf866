// Stand-in for the framework class com.valvalio.service.session.SessionManager (the framework itself is not available).
package com.valvalio.service.session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.valvalio.common.data.IVisit;
import com.valvalio.database.dbconn.DBConnection;

/**
 * The current thread's session: a stack of frames, one for each service call, process, async task
 * or web request being run on the thread, each with the object being run and its visit. The
 * session id lives while the stack is not empty (a new one afterwards).
 */
public final class SessionManager {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private static final ThreadLocal<SessionManager> INSTANCE = new ThreadLocal<SessionManager>() {
        @Override
        protected SessionManager initialValue() {
            return new SessionManager();
        }
    };

    private static final class Frame {
        final Object target;
        final IVisit visit;
        final boolean service;

        Frame(Object target, IVisit visit, boolean service) {
            this.target = target;
            this.visit = visit;
            this.service = service;
        }
    }

    private final List<Frame> frames = new ArrayList<Frame>();
    private String id = newId();

    private SessionManager() {
    }

    /** The session of the current thread. */
    public static SessionManager getInstance() {
        return INSTANCE.get();
    }

    private static String newId() {
        return "S" + Long.toString(System.currentTimeMillis(), 36) + "-" + SEQUENCE.incrementAndGet();
    }

    /** The id of the current session. */
    public String getId() {
        return id;
    }

    /** The object run by the innermost frame (a service, process or task), or null. */
    public Object peek() {
        return frames.isEmpty() ? null : frames.get(frames.size() - 1).target;
    }

    /** The visit of the innermost frame that has one, or null. */
    public IVisit getVisit() {
        for (int i = frames.size() - 1; i >= 0; i--) {
            if (frames.get(i).visit != null) {
                return frames.get(i).visit;
            }
        }
        return null;
    }

    /** Enters a frame. */
    public void push(Object target, IVisit visit, boolean service) {
        frames.add(new Frame(target, visit, service));
    }

    /** Leaves the innermost frame; leaving the last one ends the session. */
    public void pop() {
        if (!frames.isEmpty()) {
            frames.remove(frames.size() - 1);
        }
        if (frames.isEmpty()) {
            id = newId();
        }
    }

    /** Frames on the stack. */
    public int depth() {
        return frames.size();
    }

    /** Whether a service call is running on this thread (a call made now is a sub-service call). */
    public boolean inService() {
        for (Frame frame : frames) {
            if (frame.service) {
                return true;
            }
        }
        return false;
    }

    /** A connection of its own, outside the current transaction; the caller commits and closes it. */
    public DBConnection getAsyncConnection(String name) throws Exception {
        return new DBConnection(name, true, false);
    }
}
