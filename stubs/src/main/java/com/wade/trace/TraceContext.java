// Stand-in for the framework class com.wade.trace.TraceContext (the framework itself is not available).
package com.wade.trace;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import com.valvalio.common.data.IData;

/**
 * In-process stand-in for the trace server client. Each thread keeps a stack of open probes; the
 * first probe opened on an empty stack starts a trace (its id is taken from the caller or made
 * here). A finished probe is written as one line to the log4j logger "com.wade.trace" at info;
 * when the last probe of the thread is stopped the trace ends.
 */
public final class TraceContext {

    private static final Logger log = Logger.getLogger("com.wade.trace");

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private static final ThreadLocal<Trace> TRACE = new ThreadLocal<Trace>();

    private static final String WEB = "web";
    private static final String APP = "app";
    private static final String HANDLER = "handler";
    private static final String SERVICE = "service";
    private static final String DAO = "dao";

    private static final class Trace {
        String traceId;
        String browserId;
        final Deque<Probe> probes = new ArrayDeque<Probe>();
    }

    private static final class Probe {
        final String kind;
        final String id = "P" + SEQUENCE.incrementAndGet();
        final String parentId;
        final String name;
        final String detail;
        final long start = System.currentTimeMillis();

        Probe(String kind, String parentId, String name, String detail) {
            this.kind = kind;
            this.parentId = parentId;
            this.name = name;
            this.detail = detail;
        }
    }

    private TraceContext() {
    }

    /** The id of the current thread's trace, or null when none is open. */
    public static String getTraceId() {
        Trace trace = TRACE.get();
        return trace == null ? null : trace.traceId;
    }

    /** The id of the innermost open probe, or null. */
    public static String getCurrentProbeId() {
        Trace trace = TRACE.get();
        return trace == null || trace.probes.isEmpty() ? null : trace.probes.peek().id;
    }

    /** The browser id of the current web trace (the page reports its own timings under it), or null. */
    public static String getBrowserId() {
        Trace trace = TRACE.get();
        return trace == null ? null : trace.browserId;
    }

    public static void startWebProbe(String bizId, String operId, String sessionId, String clientIp, String url,
            String menuId, IData param) {
        Trace left = TRACE.get();
        if (left != null) {
            // a web probe is the root of a request: probes a previous request left open are dropped
            log.warn("trace " + left.traceId + " left " + left.probes.size() + " probe(s) open; dropped");
            TRACE.remove();
        }
        Trace trace = open(null);
        if (trace.browserId == null) {
            trace.browserId = newId("B");
        }
        push(trace, WEB, null, url, "bizId=" + bizId + " operId=" + operId + " sessionId=" + sessionId + " clientIp="
                + clientIp + " menuId=" + menuId);
    }

    /** Closes the innermost web or application probe. */
    public static void stopWebProbe(boolean success) {
        stop(success, WEB, APP);
    }

    public static void startAppProbe(String traceId, String parentTraceId, String bizId, String operId,
            String mainServiceName, IData param) {
        Trace trace = open(traceId);
        push(trace, APP, parentTraceId, mainServiceName, "bizId=" + bizId + " operId=" + operId);
    }

    public static void startMainServiceProbe(String traceId, String parentTraceId, String bizId, String operId,
            String serviceName) {
        Trace trace = open(traceId);
        push(trace, SERVICE, parentTraceId, serviceName, "main bizId=" + bizId + " operId=" + operId);
    }

    public static void startSubServiceProbe(String serviceName) {
        Trace trace = open(null);
        push(trace, SERVICE, null, serviceName, "sub");
    }

    public static void stopServiceProbe(boolean success) {
        stop(success, SERVICE);
    }

    public static void startDaoProbe(String dataSource, long connCost, String sqlName, String sql, IData param) {
        Trace trace = open(null);
        push(trace, DAO, null, sqlName, "dataSource=" + dataSource + " connCost=" + connCost + "ms sql=" + sql);
    }

    public static void stopDaoProbe(boolean success) {
        stop(success, DAO);
    }

    public static void startHandlerProbe(String handler, IData param) {
        Trace trace = open(null);
        if (trace.browserId == null) {
            trace.browserId = newId("B");
        }
        push(trace, HANDLER, null, handler, "");
    }

    public static void stopHandlerProbe(boolean success) {
        stop(success, HANDLER);
    }

    /** Records the timings a browser reports for a page of a trace. */
    public static void logBrowserProbe(String browserId, String traceId, String status, String startTime, String endTime,
            String ieVer) {
        log.info("probe kind=browser trace=" + traceId + " browser=" + browserId + " status=" + status + " start="
                + startTime + " end=" + endTime + " ieVer=" + ieVer);
    }

    private static String newId(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis(), 36) + "-" + SEQUENCE.incrementAndGet();
    }

    /** The thread's trace; a new one (with the given id, or a new id) when none is open. */
    private static Trace open(String traceId) {
        Trace trace = TRACE.get();
        if (trace == null) {
            trace = new Trace();
            trace.traceId = traceId != null && traceId.length() > 0 ? traceId : newId("T");
            TRACE.set(trace);
        }
        return trace;
    }

    private static void push(Trace trace, String kind, String parentId, String name, String detail) {
        String parent = parentId != null && parentId.length() > 0 ? parentId
                : (trace.probes.isEmpty() ? null : trace.probes.peek().id);
        trace.probes.push(new Probe(kind, parent, name, detail));
    }

    /**
     * Closes the innermost open probe of one of the kinds; probes opened above it and never closed
     * are closed with it as failed. Nothing happens when no such probe is open.
     */
    private static void stop(boolean success, String... kinds) {
        Trace trace = TRACE.get();
        if (trace == null) {
            return;
        }
        boolean found = false;
        for (Iterator<Probe> it = trace.probes.iterator(); it.hasNext() && !found;) {
            found = isKind(it.next(), kinds);
        }
        if (!found) {
            return;
        }
        long now = System.currentTimeMillis();
        while (true) {
            Probe probe = trace.probes.pop();
            boolean target = isKind(probe, kinds);
            if (log.isInfoEnabled()) {
                log.info("probe kind=" + probe.kind + " id=" + probe.id + " parent=" + probe.parentId + " trace="
                        + trace.traceId + " name=" + probe.name + " cost=" + (now - probe.start) + "ms success="
                        + (target ? success : false) + (probe.detail.length() > 0 ? " " + probe.detail : ""));
            }
            if (target) {
                break;
            }
        }
        if (trace.probes.isEmpty()) {
            TRACE.remove();
        }
    }

    private static boolean isKind(Probe probe, String[] kinds) {
        for (String kind : kinds) {
            if (kind.equals(probe.kind)) {
                return true;
            }
        }
        return false;
    }
}
