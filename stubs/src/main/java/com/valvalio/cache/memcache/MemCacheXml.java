// Stand-in for the framework class com.valvalio.cache.memcache.MemCacheXml (the framework itself is not available).
package com.valvalio.cache.memcache;

/**
 * The class of the memcache cluster configuration. The stand-in cache lives in this JVM and needs no
 * configuration; the class serves the program as an anchor for the framework's class loader.
 */
public final class MemCacheXml {

    private MemCacheXml() {
    }
}
