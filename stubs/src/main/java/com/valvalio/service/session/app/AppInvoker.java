// Stand-in for the framework class com.valvalio.service.session.app.AppInvoker (the framework itself is not available).
package com.valvalio.service.session.app;

import java.lang.reflect.Method;

import com.valvalio.common.data.IVisit;

public final class AppInvoker {

    private AppInvoker() {
    }

    /**
     * Runs {@code target.method(args)} on a new {@link AppSession} thread with the visit bound,
     * waits up to {@code timeoutSec} seconds (0 or less: no limit) and returns what the method
     * returned, or throws what it threw. On timeout the thread is interrupted and an Exception
     * "调用[class.method]超时[n秒]" is thrown.
     */
    public static Object invoke(IVisit visit, Object target, String method, Object[] args, long timeoutSec)
            throws Exception {
        Object[] arguments = args == null ? new Object[0] : args;
        Method m = findMethod(target.getClass(), method, arguments);
        AppSession session = new AppSession(visit, target, m, arguments);
        session.start();
        if (timeoutSec > 0) {
            session.join(timeoutSec * 1000L);
        } else {
            session.join();
        }
        if (session.isAlive()) {
            session.interrupt();
            throw new Exception("调用[" + target.getClass().getName() + "." + method + "]超时[" + timeoutSec + "秒]");
        }
        Throwable error = session.getError();
        if (error instanceof Exception) {
            throw (Exception) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        if (error != null) {
            throw new Exception(error);
        }
        return session.getResult();
    }

    private static Method findMethod(Class<?> clazz, String name, Object[] args) throws NoSuchMethodException {
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name + " taking " + args.length + " argument(s)");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
