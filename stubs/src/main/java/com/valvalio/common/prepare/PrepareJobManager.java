// Stand-in for the framework class com.valvalio.common.prepare.PrepareJobManager (the framework itself is not available).
package com.valvalio.common.prepare;

import com.valvalio.common.config.GlobalCfg;

import org.apache.log4j.Logger;

/**
 * Runs the start-up jobs of the program once per JVM: the {@link IPrepareJob} classes named in the
 * setting {@code prepare.jobs} (comma-separated), in that order. The service tier calls
 * {@link #prepare()} before the first service it runs, so every start (web application, message
 * server, batch) prepares before it serves. Other threads wait until the jobs are done; calls made
 * by the jobs themselves (e.g. caches loading through services) pass straight through. A failing
 * job is logged and the start goes on.
 */
public final class PrepareJobManager {

    private static final Logger log = Logger.getLogger(PrepareJobManager.class);

    private static final Object LOCK = new Object();

    private static volatile boolean prepared;

    private static boolean running;

    private PrepareJobManager() {
    }

    public static void prepare() {
        if (prepared) {
            return;
        }
        synchronized (LOCK) {
            if (prepared || running) {
                return;
            }
            running = true;
            try {
                for (String name : GlobalCfg.getProperty("prepare.jobs", "").split(",")) {
                    name = name.trim();
                    if (name.length() == 0) {
                        continue;
                    }
                    long start = System.currentTimeMillis();
                    try {
                        ClassLoader loader = Thread.currentThread().getContextClassLoader();
                        Class<?> clazz = Class.forName(name, true,
                                loader != null ? loader : PrepareJobManager.class.getClassLoader());
                        ((IPrepareJob) clazz.getDeclaredConstructor().newInstance()).run();
                        log.info("prepare job " + name + " done in " + (System.currentTimeMillis() - start) + "ms");
                    } catch (Throwable e) {
                        log.error("prepare job " + name + " failed", e);
                    }
                }
            } finally {
                running = false;
                prepared = true;
            }
        }
    }
}
