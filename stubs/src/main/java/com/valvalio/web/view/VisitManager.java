// Stand-in for the framework class com.valvalio.web.view.VisitManager (the framework itself is not available).
package com.valvalio.web.view;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IVisit;

/**
 * The visit (the logged-in user's attributes) of the current request. A logged-in visit is kept in
 * the HTTP session under {@link #SESSION_KEY}; the visit of the request being served is bound to
 * the serving thread (the session filter binds it and releases it when the request ends).
 */
public final class VisitManager {

    /** Session attribute holding the visit. */
    public static final String SESSION_KEY = "com.valvalio.web.VISIT";

    private static final ThreadLocal<IVisit> CURRENT = new ThreadLocal<IVisit>();

    private VisitManager() {
    }

    /** The visit of the current request, or null. */
    public static IVisit getVisit() {
        return CURRENT.get();
    }

    /**
     * The visit kept in the request's session, which becomes the current request's visit; without
     * one (no session, or not logged in) the visit already bound to the thread, or null.
     */
    public static IVisit getVisit(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            Object visit;
            try {
                visit = session.getAttribute(SESSION_KEY);
            } catch (IllegalStateException e) {
                visit = null;
            }
            if (visit instanceof IVisit) {
                CURRENT.set((IVisit) visit);
                return (IVisit) visit;
            }
        }
        return CURRENT.get();
    }

    /** Makes the visit the current request's visit (not yet kept in the session). */
    public static void setVisit(IVisit visit) {
        if (visit == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(visit);
        }
    }

    /** Keeps the current request's visit in the request's session (creating the session), e.g. after login. */
    public static void createVisit(HttpServletRequest request) {
        IVisit visit = CURRENT.get();
        if (visit == null) {
            return;
        }
        request.getSession(true).setAttribute(SESSION_KEY, visit);
    }

    /** Stores the visit again in the session that holds it (so that a changed visit is replicated). */
    public static void storeVisit(HttpServletRequest request) {
        IVisit visit = CURRENT.get();
        HttpSession session = request.getSession(false);
        if (visit == null || session == null) {
            return;
        }
        try {
            if (session.getAttribute(SESSION_KEY) == visit) {
                session.setAttribute(SESSION_KEY, visit);
            }
        } catch (IllegalStateException e) {
            // the session was invalidated during the request (logout)
        }
    }

    /** Releases the current request's visit from the thread. */
    public static void clear() {
        CURRENT.remove();
    }

    /** The code of this sub-system: setting {@code subsys.code}, else setting {@code name}, else "". */
    public static String getSubSysCode() {
        return GlobalCfg.getProperty("subsys.code", GlobalCfg.getProperty("name", ""));
    }
}
