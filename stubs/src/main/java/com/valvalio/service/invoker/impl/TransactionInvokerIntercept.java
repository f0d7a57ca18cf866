// Stand-in for the framework class com.valvalio.service.invoker.impl.TransactionInvokerIntercept (the framework itself is not available).
package com.valvalio.service.invoker.impl;

import com.valvalio.common.data.IVisit;
import com.valvalio.database.dbconn.TransactionManager;
import com.valvalio.service.session.SessionManager;

/**
 * Runs a web request as one transaction with the request's visit bound to the thread's session:
 * {@link #invokeBefore} (request, visit) binds and begins, {@link #invoke} commits after the
 * request's work, {@link #invokeAfter} rolls back when no commit was reached and unbinds. A
 * nested use on the same thread (forward, include) only counts. One instance serves all threads.
 */
public class TransactionInvokerIntercept {

    private static final class State {
        int depth;
        boolean committed;
    }

    private final ThreadLocal<State> state = new ThreadLocal<State>();

    public TransactionInvokerIntercept() {
    }

    /** args: [0] the request, [1] its visit (IVisit, may be null). */
    public boolean invokeBefore(Object[] args) throws Exception {
        State current = state.get();
        if (current != null) {
            current.depth++;
            return true;
        }
        Object target = args != null && args.length > 0 ? args[0] : null;
        IVisit visit = args != null && args.length > 1 && args[1] instanceof IVisit ? (IVisit) args[1] : null;
        current = new State();
        current.depth = 1;
        state.set(current);
        SessionManager.getInstance().push(target, visit, false);
        TransactionManager.begin();
        return true;
    }

    /** Commits the request's transaction (at the outermost level). */
    public Object invoke(Object[] args) throws Exception {
        State current = state.get();
        if (current != null && current.depth == 1 && !current.committed) {
            current.committed = true;
            TransactionManager.commit();
        }
        return null;
    }

    /** Rolls back a transaction that was not committed, and unbinds the visit (at the outermost level). */
    public boolean invokeAfter(Object[] args) throws Exception {
        State current = state.get();
        if (current == null) {
            return true;
        }
        if (--current.depth > 0) {
            return true;
        }
        state.remove();
        try {
            if (!current.committed) {
                TransactionManager.rollback();
            }
        } finally {
            SessionManager.getInstance().pop();
        }
        return true;
    }
}
