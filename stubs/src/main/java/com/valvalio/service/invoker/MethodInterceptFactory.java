// Stand-in for the framework class com.valvalio.service.invoker.MethodInterceptFactory (the framework itself is not available).
package com.valvalio.service.invoker;

import java.util.concurrent.ConcurrentHashMap;

public final class MethodInterceptFactory {

    private static final ConcurrentHashMap<String, Object> INTERCEPTS = new ConcurrentHashMap<String, Object>();

    private MethodInterceptFactory() {
    }

    /** The intercept of the named class (one shared instance per class). */
    public static Object getMethodIntercept(String className) throws Exception {
        Object intercept = INTERCEPTS.get(className);
        if (intercept == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = MethodInterceptFactory.class.getClassLoader();
            }
            intercept = Class.forName(className, true, loader).newInstance();
            Object previous = INTERCEPTS.putIfAbsent(className, intercept);
            if (previous != null) {
                intercept = previous;
            }
        }
        return intercept;
    }
}
