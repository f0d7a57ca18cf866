// Stand-in for the framework class com.valvalio.cache.localcache.interfaces.IReadOnlyCache (the framework itself is not available).
package com.valvalio.cache.localcache.interfaces;

/** A local cache loaded as a whole from its source and read by key. */
public interface IReadOnlyCache {

    /** The value stored under the key, or null when there is none. */
    Object get(String key);

    /** Loads the data again from the source; on failure the old data stays and the error is thrown. */
    void refresh() throws Exception;
}
