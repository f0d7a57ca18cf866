// Stand-in for the framework class com.valvalio.service.process.BaseProcess (the framework itself is not available).
package com.valvalio.service.process;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.Visit;
import com.valvalio.common.logger.AbstractLogger;
import com.valvalio.database.dbconn.TransactionManager;
import com.valvalio.service.session.SessionManager;

/**
 * Base of the batch processes, started from the command line:
 * {@code BaseProcess <process class> [KEY=VALUE ...]}. The process is made, given its group
 * (setting {@code process.group}) and a visit made from the parameters ({@link #createVisit}),
 * and {@link #run} is called in one transaction; the class's {@code @Logger} records the run.
 */
public class BaseProcess implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(BaseProcess.class);

    private String group;

    /** The visit of the running process. */
    public static IVisit getVisit() {
        return SessionManager.getInstance().getVisit();
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /** The process's visit: every parameter as a visit attribute; null for no parameters. */
    public IVisit createVisit(IData head) throws Exception {
        if (head == null || head.isEmpty()) {
            return null;
        }
        Visit visit = new Visit();
        for (Map.Entry<String, Object> entry : head.entrySet()) {
            if (entry.getValue() != null) {
                visit.set(entry.getKey(), head.getString(entry.getKey()));
            }
        }
        return visit;
    }

    /** The work of the process; a process class overrides it. */
    public void run(IData params) throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " does not implement run(IData)");
    }

    /** Runs the process in the current thread (see the class comment). */
    public void execute(IData params) throws Exception {
        long start = System.currentTimeMillis();
        String failure = null;
        SessionManager session = SessionManager.getInstance();
        session.push(this, createVisit(params), false);
        TransactionManager.begin();
        boolean ended = false;
        try {
            run(params);
            ended = true;
            TransactionManager.commit();
        } catch (Exception e) {
            failure = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
            throw e;
        } finally {
            if (!ended) {
                TransactionManager.rollback();
            }
            session.pop();
            AbstractLogger logger = AbstractLogger.getLogger(getClass());
            if (logger != null) {
                try {
                    logger.log(this, getClass().getName(), start, System.currentTimeMillis() - start, failure);
                } catch (RuntimeException e) {
                    log.warn("process logger failed: " + e);
                }
            }
        }
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: " + BaseProcess.class.getName() + " <process class> [KEY=VALUE ...]");
            System.exit(2);
        }
        IData params = new DataMap();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        try {
            BaseProcess process = (BaseProcess) Class.forName(args[0]).newInstance();
            process.setGroup(GlobalCfg.getProperty("process.group", ""));
            process.execute(params);
            log.info("process " + args[0] + " finished");
        } catch (Exception e) {
            log.error("process " + args[0] + " failed", e);
            System.exit(1);
        }
    }
}
