// Stand-in for the framework class com.valvalio.cache.localcache.CacheFactory (the framework itself is not available).
package com.valvalio.cache.localcache;

import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;
import com.valvalio.cache.localcache.interfaces.IReadWriteCache;
import com.valvalio.common.config.GlobalCfg;

import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Registry of the local caches of this JVM.
 * <ul>
 * <li>Read-only caches: one instance per {@link AbstractReadOnlyCache} class, made with its no-arg
 * constructor and loaded on first request; {@link #init()} preloads the classes named in the
 * setting {@code localcache.readonly.preload} (comma-separated class names).</li>
 * <li>Read-write caches: named, from the setting {@code localcache.readwrite.caches}
 * ({@code name=class,...}, each class an {@link IReadWriteCache} with a no-arg constructor).</li>
 * </ul>
 */
public final class CacheFactory {

    private static final Logger log = Logger.getLogger(CacheFactory.class);

    private static final Map<Class<?>, AbstractReadOnlyCache> READ_ONLY =
            new ConcurrentHashMap<Class<?>, AbstractReadOnlyCache>();

    private static final Map<String, IReadWriteCache> READ_WRITE = new ConcurrentHashMap<String, IReadWriteCache>();

    private CacheFactory() {
    }

    /** Preloads the read-only caches and creates the read-write caches named in the settings. */
    public static void init() throws Exception {
        for (String name : GlobalCfg.getProperty("localcache.readonly.preload", "").split(",")) {
            name = name.trim();
            if (name.length() == 0) {
                continue;
            }
            try {
                if (getReadOnlyCache(loadClass(name)) == null) {
                    log.error("preload: " + name + " is not a read-only cache class");
                } else {
                    log.info("preloaded local cache " + name);
                }
            } catch (Throwable e) {
                // not fatal: the cache is loaded again on its first use
                log.error("preload of local cache " + name + " failed", e);
            }
        }
        for (String name : readWriteSettings().keySet()) {
            getReadWriteCache(name);
        }
    }

    /**
     * The loaded instance of a read-only cache class, or null when the class is not a concrete
     * {@link AbstractReadOnlyCache}. A failed first load is thrown and tried again on the next call.
     */
    public static IReadOnlyCache getReadOnlyCache(Class<?> clazz) throws Exception {
        if (clazz == null || !AbstractReadOnlyCache.class.isAssignableFrom(clazz)
                || Modifier.isAbstract(clazz.getModifiers())) {
            return null;
        }
        AbstractReadOnlyCache cache = READ_ONLY.get(clazz);
        if (cache == null) {
            synchronized (READ_ONLY) {
                cache = READ_ONLY.get(clazz);
                if (cache == null) {
                    cache = (AbstractReadOnlyCache) clazz.getDeclaredConstructor().newInstance();
                    READ_ONLY.put(clazz, cache);
                }
            }
        }
        // loading holds only this instance's lock, so one cache may read another while loading
        cache.ensureLoaded();
        return cache;
    }

    /** The read-write cache of that name, or null when none is configured under it. */
    public static IReadWriteCache getReadWriteCache(String name) throws Exception {
        if (name == null) {
            return null;
        }
        IReadWriteCache cache = READ_WRITE.get(name);
        if (cache != null) {
            return cache;
        }
        String className = readWriteSettings().get(name);
        if (className == null) {
            return null;
        }
        synchronized (READ_WRITE) {
            cache = READ_WRITE.get(name);
            if (cache == null) {
                Class<?> clazz = loadClass(className);
                if (!IReadWriteCache.class.isAssignableFrom(clazz)) {
                    throw new Exception("read-write cache " + name + ": " + className + " is not an IReadWriteCache");
                }
                cache = (IReadWriteCache) clazz.getDeclaredConstructor().newInstance();
                READ_WRITE.put(name, cache);
            }
        }
        return cache;
    }

    /**
     * One map per read-only cache made so far: NAME, CLASS_NAME, TYPE ("R"), STATE ("LOADED" or
     * "FAILED"), SIZE, LOAD_TIME, LOAD_COST (ms), LOAD_COUNT.
     */
    public static List<Map<String, String>> listReadOnlyCache() {
        Map<String, AbstractReadOnlyCache> sorted = new TreeMap<String, AbstractReadOnlyCache>();
        for (Map.Entry<Class<?>, AbstractReadOnlyCache> e : READ_ONLY.entrySet()) {
            sorted.put(e.getKey().getName(), e.getValue());
        }
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Map.Entry<String, AbstractReadOnlyCache> e : sorted.entrySet()) {
            AbstractReadOnlyCache cache = e.getValue();
            Map<String, String> row = new HashMap<String, String>();
            row.put("NAME", cache.getClass().getSimpleName());
            row.put("CLASS_NAME", e.getKey());
            row.put("TYPE", "R");
            row.put("STATE", cache.isLoaded() ? "LOADED" : "FAILED");
            row.put("SIZE", String.valueOf(cache.size()));
            row.put("LOAD_TIME", cache.isLoaded() ? format.format(new Date(cache.getLoadTime())) : "");
            row.put("LOAD_COST", String.valueOf(cache.getLoadCost()));
            row.put("LOAD_COUNT", String.valueOf(cache.getLoadCount()));
            list.add(row);
        }
        return list;
    }

    /** One map per read-write cache made so far: NAME, CLASS_NAME, TYPE ("RW"). */
    public static List<Map<String, String>> listReadWriteCache() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Map.Entry<String, IReadWriteCache> e : new TreeMap<String, IReadWriteCache>(READ_WRITE).entrySet()) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("NAME", e.getKey());
            row.put("CLASS_NAME", e.getValue().getClass().getName());
            row.put("TYPE", "RW");
            list.add(row);
        }
        return list;
    }

    /** The setting localcache.readwrite.caches as name -> class name. */
    private static Map<String, String> readWriteSettings() {
        Map<String, String> map = new TreeMap<String, String>();
        for (String item : GlobalCfg.getProperty("localcache.readwrite.caches", "").split(",")) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                map.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
            }
        }
        return map;
    }

    private static Class<?> loadClass(String name) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                // fall back to the loader of the framework
            }
        }
        return Class.forName(name);
    }
}
