// Stand-in for the framework class com.valvalio.common.util.ClazzUtil (the framework itself is not available).
package com.valvalio.common.util;

import org.apache.log4j.Logger;

public final class ClazzUtil {

    private static final Logger log = Logger.getLogger(ClazzUtil.class);

    private ClazzUtil() {
    }

    /** A new instance of the named class (public no-arg constructor), or {@code defaultInstance} when it cannot be made. */
    public static Object load(String className, Object defaultInstance) {
        if (className == null || className.trim().length() == 0) {
            return defaultInstance;
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = ClazzUtil.class.getClassLoader();
            }
            return Class.forName(className.trim(), true, loader).newInstance();
        } catch (Throwable e) {
            log.warn("cannot create " + className + " (" + e + "), using the default");
            return defaultInstance;
        }
    }
}
