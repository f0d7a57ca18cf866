// Stand-in for the framework class com.valvalio.service.session.app.AppSession (the framework itself is not available).
package com.valvalio.service.session.app;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.valvalio.common.data.IVisit;
import com.valvalio.database.dbconn.TransactionManager;
import com.valvalio.service.session.SessionManager;

/**
 * A thread that runs one method call with a visit bound to its session and inside one
 * transaction (committed when the method returns, rolled back when it throws).
 */
public class AppSession extends Thread {

    private final IVisit visit;
    private final Object target;
    private final Method method;
    private final Object[] args;
    private volatile Object result;
    private volatile Throwable error;

    public AppSession(IVisit visit, Object target, Method method, Object[] args) {
        super("AppSession-" + target.getClass().getSimpleName() + "." + method.getName());
        this.visit = visit;
        this.target = target;
        this.method = method;
        this.args = args;
        setDaemon(true);
    }

    @Override
    public void run() {
        SessionManager session = SessionManager.getInstance();
        session.push(target, visit, false);
        TransactionManager.begin();
        boolean ended = false;
        try {
            result = method.invoke(target, args);
            ended = true;
            TransactionManager.commit();
        } catch (InvocationTargetException e) {
            error = e.getCause();
        } catch (Throwable e) {
            error = e;
        } finally {
            if (!ended) {
                TransactionManager.rollback();
            }
            session.pop();
        }
    }

    /** What the method returned. */
    public Object getResult() {
        return result;
    }

    /** What the method (or the commit) threw, or null. */
    public Throwable getError() {
        return error;
    }
}
