// Stand-in for the framework class com.valvalio.cache.memcache.util.SharedCache (the framework itself is not available).
package com.valvalio.cache.memcache.util;

import com.valvalio.cache.memcache.MemCacheFactory;

/** Values shared by every node of the system; here the memcache named {@value #CACHE_NAME} of this JVM. */
public final class SharedCache {

    /** The memcache that holds the shared values. */
    public static final String CACHE_NAME = "shared_cache";

    private SharedCache() {
    }

    /** Stores the value for ttlSeconds seconds (0 or less: no expiry). */
    public static boolean set(String key, Object value, int ttlSeconds) {
        return MemCacheFactory.getCache(CACHE_NAME).set(key, value, ttlSeconds);
    }
}
