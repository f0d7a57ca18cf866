// Stand-in for the framework class com.valvalio.cache.memcache.interfaces.IMemCache (the framework itself is not available).
package com.valvalio.cache.memcache.interfaces;

/**
 * A named shared key-value cache. Values are kept as copies (serializable values are serialized on
 * set and read back on get), so changing an object after set or after get does not change the cache.
 */
public interface IMemCache {

    /** True when the key holds a value that has not expired. */
    boolean keyExists(String key);

    /** The value of the key, or null when there is none or it has expired. */
    Object get(String key);

    /** Stores the value with no expiry; a null value removes the key. */
    boolean set(String key, Object value);

    /** Stores the value for ttlSeconds seconds (0 or less: no expiry); a null value removes the key. */
    boolean set(String key, Object value, int ttlSeconds);

    /** Removes the key; true when it held a value. */
    boolean delete(String key);

    /**
     * Adds one to the number held by the key and returns the new number. A missing or expired key
     * starts at 1 and lives ttlSeconds seconds (0 or less: no expiry); an existing one keeps its expiry.
     */
    long incrWithTTL(String key, int ttlSeconds);
}
