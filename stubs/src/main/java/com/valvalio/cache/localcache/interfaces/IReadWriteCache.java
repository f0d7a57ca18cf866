// Stand-in for the framework class com.valvalio.cache.localcache.interfaces.IReadWriteCache (the framework itself is not available).
package com.valvalio.cache.localcache.interfaces;

/** A named local cache that is filled while the program runs. */
public interface IReadWriteCache {

    /** Drops or reloads what the cache holds. */
    void refresh() throws Exception;
}
