// Stand-in for the framework class com.valvalio.common.logger.AbstractLogger (the framework itself is not available).
package com.valvalio.common.logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the call loggers named by {@link Logger}. The framework calls {@link #log} after each
 * call of an annotated class; the logger decides whether and where to record it (an empty key
 * means "do not record").
 */
public abstract class AbstractLogger {

    private static final ConcurrentHashMap<Class<?>, AbstractLogger> LOGGERS = new ConcurrentHashMap<Class<?>, AbstractLogger>();

    private volatile boolean debug;

    /** The logger named by the {@link Logger} annotation of the class (one instance per logger class), or null. */
    public static AbstractLogger getLogger(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        Logger annotation = clazz.getAnnotation(Logger.class);
        if (annotation == null) {
            return null;
        }
        Class<? extends AbstractLogger> loggerClass = annotation.logger();
        AbstractLogger logger = LOGGERS.get(loggerClass);
        if (logger == null) {
            try {
                logger = loggerClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create logger " + loggerClass.getName() + ": " + e, e);
            }
            AbstractLogger previous = LOGGERS.putIfAbsent(loggerClass, logger);
            if (previous != null) {
                logger = previous;
            }
        }
        return logger;
    }

    /**
     * Records one call.
     *
     * @param object the called object
     * @param key what was called; null or empty means nothing is recorded
     * @param start start time in milliseconds
     * @param cost duration in milliseconds
     * @param content extra text (the error message of a failed call), may be null
     */
    public abstract void log(Object object, String key, long start, long cost, String content);

    /** The key of a call made from the code outside the given class: its caller frames, then ":subkey". */
    public String getDefaultKey(Class<?> clazz, int stackLevel, String subkey) {
        String key = getStackInfo(stackLevel, new String[] { clazz.getName() }, isDebug());
        if (key == null || key.length() == 0) {
            return null;
        }
        return subkey == null ? key : key + ":" + subkey;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Describes the callers of the given classes: walks the current stack past the innermost frame
     * of one of {@code skipClassNames}, skips all further frames of those classes (and of reflection
     * and the stand-in framework), and joins the next {@code level} frames as
     * "class.method" (with ":line" when {@code debug}), innermost first, separated by "&lt;".
     * Null when no frame of the given classes is on the stack.
     */
    protected String getStackInfo(int level, String[] skipClassNames, boolean debug) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int i = 0;
        while (i < stack.length && !isListed(stack[i].getClassName(), skipClassNames)) {
            i++;
        }
        if (i == stack.length) {
            return null;
        }
        while (i < stack.length && (isListed(stack[i].getClassName(), skipClassNames) || isPlumbing(stack[i].getClassName()))) {
            i++;
        }
        StringBuilder key = new StringBuilder();
        int taken = 0;
        for (; i < stack.length && taken < Math.max(level, 1); i++) {
            if (isPlumbing(stack[i].getClassName())) {
                continue;
            }
            if (taken > 0) {
                key.append('<');
            }
            key.append(stack[i].getClassName()).append('.').append(stack[i].getMethodName());
            if (debug) {
                key.append(':').append(stack[i].getLineNumber());
            }
            taken++;
        }
        return key.toString();
    }

    private static boolean isListed(String className, String[] names) {
        if (names == null) {
            return false;
        }
        for (String name : names) {
            if (className.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlumbing(String className) {
        return className.startsWith("java.lang.reflect.") || className.startsWith("sun.reflect.")
                || className.startsWith("jdk.internal.") || className.startsWith("com.valvalio.database.")
                || className.startsWith("com.valvalio.common.logger.");
    }
}
