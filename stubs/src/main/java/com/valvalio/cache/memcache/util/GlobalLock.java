// Stand-in for the framework class com.valvalio.cache.memcache.util.GlobalLock (the framework itself is not available).
package com.valvalio.cache.memcache.util;

/**
 * The framework's cluster-wide lock. The program uses only its name (as a logger category); no lock
 * member is called.
 */
public final class GlobalLock {

    private GlobalLock() {
    }
}
