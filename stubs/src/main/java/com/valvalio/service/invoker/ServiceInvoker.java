// Stand-in for the framework class com.valvalio.service.invoker.ServiceInvoker (the framework itself is not available).
package com.valvalio.service.invoker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.valvalio.common.BaseException;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DataOutput;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.common.logger.AbstractLogger;
import com.valvalio.common.prepare.PrepareJobManager;
import com.valvalio.common.trace.AbstractTracer;
import com.valvalio.common.trace.ITracer;
import com.valvalio.database.dbconn.TransactionManager;
import com.valvalio.service.BaseService;
import com.valvalio.service.ServiceConstants;
import com.valvalio.service.ServiceManager;
import com.valvalio.service.invoker.impl.ServiceMethodIntercept;
import com.valvalio.service.invoker.priv.IServicePriv;
import com.valvalio.service.protocol.ServiceException;
import com.valvalio.service.protocol.impl.ServiceEntity;
import com.valvalio.service.server.bcc.ServiceBCCIntercept;
import com.valvalio.service.session.SessionManager;

/**
 * Runs registered services in-process. One call, in order:
 * <ol>
 * <li>look the service up ({@link ServiceManager}; unknown name: {@link ServiceException});</li>
 * <li>main calls only: each BCC intercept's invokeBefore (setting {@code service.bcc.intercept});</li>
 * <li>make the service, {@code setGroup(entity group)}, {@code createVisit(head)} (a null visit
 * keeps the caller's), push it with the visit on the thread's {@link SessionManager};</li>
 * <li>the {@code @Tracer} probe: startMainServiceProbe, or startSubServiceProbe;</li>
 * <li>{@link TransactionManager#begin()} (a nested call joins the outer transaction);</li>
 * <li>the right check (setting {@code service.priv}; not for the calls the check itself makes),
 * each method intercept's before (setting {@code service.intercept});</li>
 * <li>{@code initialize(data)}, the service method with the data (or the whole input when the
 * method takes an IDataInput), the result wrapped into the output;</li>
 * <li>each method intercept's after, {@code destroy(input, output)}, commit (rollback on any error,
 * after {@code destroy} has seen the failed output);</li>
 * <li>stopServiceProbe, the session frame popped, the {@code @Logger} logger's log(service, name,
 * start, cost, error message or null; not for the calls a logger makes), each BCC intercept's
 * invokeAfter.</li>
 * </ol>
 * A failure is rethrown as it was thrown; with input head {@code _IS_CATCH} = "true" it is
 * returned in the output head instead.
 */
public final class ServiceInvoker {

    private static final Logger log = Logger.getLogger(ServiceInvoker.class);

    private static final ConcurrentHashMap<String, Object> INSTANCES = new ConcurrentHashMap<String, Object>();

    /** Set while a logger runs on this thread: the calls it makes are not logged again. */
    private static final ThreadLocal<Boolean> LOGGING = new ThreadLocal<Boolean>();

    /** Set while the right check runs on this thread. */
    private static final ThreadLocal<Boolean> CHECKING = new ThreadLocal<Boolean>();

    private ServiceInvoker() {
    }

    /** Calls a service as the main (outermost) service of a request. */
    public static IDataOutput mainServiceInvoke(String svcName, IDataInput input) throws Exception {
        return invoke(svcName, input, true);
    }

    /** Calls a service from inside another service. */
    public static IDataOutput subServiceInvoke(String svcName, IDataInput input) throws Exception {
        return invoke(svcName, input, false);
    }

    private static IDataOutput invoke(String name, IDataInput in, boolean main) throws Exception {
        PrepareJobManager.prepare(); // the start-up jobs (setting prepare.jobs) run before the first service
        IDataInput input = in == null ? new DataInput() : in;
        IData head = input.getHead() == null ? new DataMap() : input.getHead();
        IData data = input.getData() == null ? new DataMap() : input.getData();
        long start = System.currentTimeMillis();
        DataOutput output = new DataOutput();
        List<ServiceBCCIntercept> bccs = main ? instances("service.bcc.intercept", ServiceBCCIntercept.class)
                : new ArrayList<ServiceBCCIntercept>();
        String clientAddr = head.getString(ServiceConstants.X_FORWARDED_FOR);
        ServiceEntity entity = null;
        Object target = null;
        Throwable error = null;
        try {
            entity = ServiceManager.getServiceEntity(name);
            for (ServiceBCCIntercept bcc : bccs) {
                if (!bcc.invokeBefore(name, head, data, clientAddr)) {
                    throw new ServiceException("服务[" + name + "]调用被流量控制拒绝");
                }
            }
            target = entity.getEntityClass().newInstance();
            run(name, entity, target, input, head, data, output, main);
        } catch (Throwable t) {
            error = t;
            fail(output, t);
        }
        long cost = System.currentTimeMillis() - start;
        if (target != null) {
            logCall(target, name, start, cost, error);
        }
        if (entity != null) {
            if (entity.getThreshold() > 0 && cost > entity.getThreshold()) {
                log.warn("service " + name + " took " + cost + "ms (threshold " + entity.getThreshold() + "ms)");
            }
            if (entity.getTimeout() > 0 && cost > entity.getTimeout() * 1000L) {
                log.warn("service " + name + " took " + cost + "ms, over its time limit of " + entity.getTimeout() + "s");
            }
        }
        for (ServiceBCCIntercept bcc : bccs) {
            try {
                bcc.invokeAfter(name, head, data, clientAddr, error == null ? output : null);
            } catch (Exception e) {
                log.warn("BCC intercept " + bcc.getClass().getName() + " failed after " + name + ": " + e);
            }
        }
        if (error == null) {
            return output;
        }
        if (log.isDebugEnabled()) {
            log.debug("service " + name + " failed: " + error, error);
        }
        if ("true".equals(head.getString(ServiceConstants.IS_CATCH))) {
            return output;
        }
        if (error instanceof Exception) {
            throw (Exception) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        throw new Exception(error);
    }

    private static void run(String name, ServiceEntity entity, Object target, IDataInput input, IData head, IData data,
            DataOutput output, boolean main) throws Throwable {
        BaseService service = target instanceof BaseService ? (BaseService) target : null;
        SessionManager session = SessionManager.getInstance();
        IVisit visit = null;
        if (service != null) {
            service.setGroup(entity.getGroup());
            service.setDataInput(input);
            visit = service.createVisit(head);
        }
        if (visit == null) {
            visit = session.getVisit();
        }
        session.push(target, visit, true);
        ITracer tracer = AbstractTracer.getTracer(target.getClass());
        boolean success = false;
        try {
            startProbe(tracer, main, name, head);
            TransactionManager.begin();
            boolean ended = false;
            try {
                checkPriv(name);
                List<ServiceMethodIntercept> intercepts = instances("service.intercept", ServiceMethodIntercept.class);
                for (ServiceMethodIntercept intercept : intercepts) {
                    if (!intercept.before(name, head, data)) {
                        throw new ServiceException("服务[" + name + "]调用被" + intercept.getClass().getName() + "拒绝");
                    }
                }
                if (service != null) {
                    service.initialize(data);
                }
                Object result = callMethod(entity.getEntityMethod(), target, input, data);
                Pagination pagination = service != null ? service.getPagination() : BaseService.readPagination(input);
                succeed(output, result, pagination);
                for (ServiceMethodIntercept intercept : intercepts) {
                    if (!intercept.after(name, head, data, output.getData())) {
                        throw new ServiceException("服务[" + name + "]的结果被" + intercept.getClass().getName() + "拒绝");
                    }
                }
                if (service != null) {
                    service.destroy(input, output);
                }
                ended = true;
                TransactionManager.commit();
                success = true;
            } catch (Throwable t) {
                if (!ended) {
                    ended = true;
                    fail(output, t);
                    if (service != null) {
                        try {
                            service.destroy(input, output);
                        } catch (Exception e) {
                            log.warn("destroy of " + name + " failed after an error: " + e);
                        }
                    }
                    TransactionManager.rollback();
                }
                throw t;
            }
        } finally {
            stopProbe(tracer, success);
            session.pop();
        }
    }

    /** The right check; the service calls it makes itself (e.g. loading its rights) are not checked again. */
    private static void checkPriv(String name) throws Exception {
        if (CHECKING.get() != null) {
            return;
        }
        IServicePriv priv = instance(GlobalCfg.getProperty("service.priv", ""), IServicePriv.class);
        if (priv == null) {
            return;
        }
        boolean allowed;
        CHECKING.set(Boolean.TRUE);
        try {
            allowed = priv.check(name);
        } finally {
            CHECKING.remove();
        }
        if (!allowed) {
            throw new ServiceException("无权调用服务[" + name + "]");
        }
    }

    private static Object callMethod(Method method, Object target, IDataInput input, IData data) throws Throwable {
        Class<?>[] types = method.getParameterTypes();
        try {
            if (types.length == 0) {
                return method.invoke(target);
            }
            return method.invoke(target, IDataInput.class.isAssignableFrom(types[0]) ? input : data);
        } catch (InvocationTargetException e) {
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    /** Fills the output of a successful call from the service method's result. */
    @SuppressWarnings("unchecked")
    private static void succeed(DataOutput output, Object result, Pagination pagination) {
        IDataset rows;
        String type;
        if (result instanceof IDataset) {
            rows = (IDataset) result;
            type = "1";
        } else if (result instanceof Collection) {
            rows = new DatasetList();
            rows.addAll((Collection<Object>) result);
            type = "1";
        } else if (result instanceof IData) {
            rows = new DatasetList((IData) result);
            type = "2";
        } else if (result instanceof Map) {
            rows = new DatasetList(new DataMap((Map<String, Object>) result));
            type = "2";
        } else {
            rows = new DatasetList();
            if (result != null) {
                rows.add(result);
            }
            type = "2";
        }
        output.setData(rows);
        IData head = output.getHead();
        head.put(ServiceConstants.X_RESULTCODE, "0");
        head.put(ServiceConstants.X_RESULTINFO, "ok");
        head.put(ServiceConstants.X_RESULTTYPE, type);
        head.put(ServiceConstants.X_RESULTSIZE, String.valueOf(rows.size()));
        long count = rows.size();
        if (pagination != null) {
            if (pagination.getCount() >= 0) {
                count = pagination.getCount();
            }
            head.put(ServiceConstants.X_PAGINCURRENT, String.valueOf(pagination.getCurrent()));
            head.put(ServiceConstants.X_PAGINSIZE, String.valueOf(pagination.getPageSize()));
            head.put(ServiceConstants.X_PAGINCOUNT, String.valueOf(pagination.getPageCount()));
            head.put(ServiceConstants.X_PAGINSELCOUNT, pagination.isNeedCount() ? "1" : "0");
        }
        head.put(ServiceConstants.X_RESULTCOUNT, String.valueOf(count));
    }

    /** Fills the output of a failed call: the error's code (BaseException) or "-1", and its message. */
    private static void fail(DataOutput output, Throwable error) {
        String code = error instanceof BaseException ? ((BaseException) error).getCode() : null;
        String info = error.getMessage() != null ? error.getMessage() : error.getClass().getName();
        output.setData(new DatasetList());
        IData head = output.getHead();
        head.put(ServiceConstants.X_RESULTCODE, code != null && code.length() > 0 && !"0".equals(code) ? code : "-1");
        head.put(ServiceConstants.X_RESULTINFO, info);
        head.put(ServiceConstants.X_RESULTSIZE, "0");
        head.put(ServiceConstants.X_RESULTCOUNT, "0");
    }

    private static void startProbe(ITracer tracer, boolean main, String name, IData head) {
        if (tracer == null) {
            return;
        }
        try {
            if (main) {
                String traceId = head.getString(ServiceConstants.X_TRACE_ID, "");
                String parentId = head.getString(ServiceConstants.X_PTRACE_ID, "");
                tracer.startMainServiceProbe(traceId.length() > 0 ? traceId : tracer.getTraceId(),
                        parentId.length() > 0 ? parentId : tracer.getCurrentProbeId(), head.getString("X_BIZ_ID"),
                        head.getString("STAFF_ID"), name);
            } else {
                tracer.startSubServiceProbe(name);
            }
        } catch (RuntimeException e) {
            log.warn("trace probe of " + name + " failed: " + e);
        }
    }

    private static void stopProbe(ITracer tracer, boolean success) {
        if (tracer == null) {
            return;
        }
        try {
            tracer.stopServiceProbe(success);
        } catch (RuntimeException e) {
            log.warn("trace probe stop failed: " + e);
        }
    }

    private static void logCall(Object target, String name, long start, long cost, Throwable error) {
        if (LOGGING.get() != null) {
            return;
        }
        AbstractLogger logger;
        try {
            logger = AbstractLogger.getLogger(target.getClass());
        } catch (RuntimeException e) {
            log.warn("service logger of " + target.getClass().getName() + " unavailable: " + e);
            return;
        }
        if (logger == null) {
            return;
        }
        LOGGING.set(Boolean.TRUE);
        try {
            String content = error == null ? null
                    : (error.getMessage() != null ? error.getMessage() : error.getClass().getName());
            logger.log(target, name, start, cost, content);
        } catch (RuntimeException e) {
            log.warn("service logger " + logger.getClass().getName() + " failed: " + e);
        } finally {
            LOGGING.remove();
        }
    }

    /** The shared instances of the classes listed (comma-separated) in a setting. */
    private static <T> List<T> instances(String key, Class<T> type) throws Exception {
        List<T> list = new ArrayList<T>();
        for (String className : GlobalCfg.getProperty(key, "").split(",")) {
            T instance = instance(className, type);
            if (instance != null) {
                list.add(instance);
            }
        }
        return list;
    }

    /** The shared instance of the named class, or null for an empty name. */
    private static <T> T instance(String className, Class<T> type) throws Exception {
        String name = className == null ? "" : className.trim();
        if (name.length() == 0) {
            return null;
        }
        Object instance = INSTANCES.get(name);
        if (instance == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = ServiceInvoker.class.getClassLoader();
            }
            instance = Class.forName(name, true, loader).newInstance();
            Object previous = INSTANCES.putIfAbsent(name, instance);
            if (previous != null) {
                instance = previous;
            }
        }
        return type.cast(instance);
    }
}
