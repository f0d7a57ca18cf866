/*
 * Typed lookups of configuration values: each call fetches the read-only cache that CacheFactory
 * builds for BizEnvCache, reads the key and casts the stored object to the requested type. The
 * overloads with a default return it only when the cache holds no value for the key.
 */
package com.valvalio.biz;

import com.valvalio.biz.cache.BizEnvCache;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;

/**
 * 根据key获得配置值
 */
public final class BizEnv {
    private BizEnv() {
    }

    /**
     * Fetched on every call rather than held in a field, so any exception from CacheFactory
     * reaches every getter.
     */
    private static IReadOnlyCache getCache() throws Exception {
        return CacheFactory.getReadOnlyCache(BizEnvCache.class);
    }

    public static final String getEnvString(String key) throws Exception {
        return (String) getCache().get(key);
    }

    public static final String getEnvString(String key, String defaultValue) throws Exception {
    	String value = (String) getCache().get(key);
    	if (null == value) {
    		return defaultValue;
    	}
        return value;
    }

    /**
     * An absent key gives false; a value stored under another type fails the cast with
     * ClassCastException.
     */
    public static final boolean getEnvBoolean(String key) throws Exception {
    	Boolean value = (Boolean) getCache().get(key);
    	if (null == value) {
    		return false;
    	}
        return value;
    }

    public static final boolean getEnvBoolean(String key, boolean defaultValue) throws Exception {
    	Boolean value = (Boolean) getCache().get(key);
    	if (null == value) {
    		return defaultValue;
    	}
        return value;
    }

    /**
     * An absent key makes the unboxing of null throw NullPointerException; use the overload with a
     * default when the key may be missing.
     */
    public static final int getEnvInt(String key) throws Exception {
        return (Integer) getCache().get(key);
    }

    public static final int getEnvInt(String key, int defaultValue) throws Exception {
    	Integer value = (Integer) getCache().get(key);
    	if (null == value) {
    		return defaultValue;
    	}
        return value;
    }

    public static final String[] getEnvStringArray(String key) throws Exception {
    	return (String[]) getCache().get(key);
    }

    public static final String[] getEnvStringArray(String key, String[] defaultValue) throws Exception {
    	String[] value = (String[]) getCache().get(key);
    	if (null == value) {
    		return defaultValue;
    	}
        return value;
    }
}
