// Stand-in for the framework class com.valvalio.cache.localcache.AbstractReadOnlyCache (the framework itself is not available).
package com.valvalio.cache.localcache;

import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the read-only caches: {@link #loadData()} gives the whole content, {@link #get(String)}
 * serves it, {@link #refresh()} loads it again. Instances are made and loaded by {@link CacheFactory}.
 */
public abstract class AbstractReadOnlyCache implements IReadOnlyCache {

    /** The loaded content; replaced as a whole, never changed in place. */
    private volatile Map<String, Object> data = Collections.emptyMap();

    private volatile boolean loaded;

    private volatile long loadTime;

    private volatile long loadCost;

    private volatile int loadCount;

    /** Reads the whole content of the cache from its source. */
    public abstract Map<String, Object> loadData() throws Exception;

    @Override
    public Object get(String key) {
        return data.get(key);
    }

    @Override
    public synchronized void refresh() throws Exception {
        long start = System.currentTimeMillis();
        Map<String, Object> fresh = loadData();
        // a HashMap copy: the content may hold a null key and must not change under readers
        data = fresh == null ? new HashMap<String, Object>() : new HashMap<String, Object>(fresh);
        loadTime = System.currentTimeMillis();
        loadCost = loadTime - start;
        loadCount++;
        loaded = true;
    }

    /** Set while the first load runs, so a read of this cache from inside its own load sees it empty. */
    private boolean loading;

    /** Loads the content unless that has been done already (or is under way on this thread). */
    synchronized void ensureLoaded() throws Exception {
        if (!loaded && !loading) {
            loading = true;
            try {
                refresh();
            } finally {
                loading = false;
            }
        }
    }

    boolean isLoaded() {
        return loaded;
    }

    int size() {
        return data.size();
    }

    long getLoadTime() {
        return loadTime;
    }

    long getLoadCost() {
        return loadCost;
    }

    int getLoadCount() {
        return loadCount;
    }
}
