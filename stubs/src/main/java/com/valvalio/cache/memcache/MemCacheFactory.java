// Stand-in for the framework class com.valvalio.cache.memcache.MemCacheFactory (the framework itself is not available).
package com.valvalio.cache.memcache;

import com.valvalio.cache.memcache.interfaces.IMemCache;
import com.valvalio.common.config.GlobalCfg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The memcache clusters of the system, replaced by caches in this JVM: one cache per name, made on
 * first request. {@link #init()} starts the periodic removal of expired entries (every
 * {@code memcache.purge.interval.seconds}, default 60); expiry is also checked on every read.
 */
public final class MemCacheFactory {

    private static final Logger log = Logger.getLogger(MemCacheFactory.class);

    private static final Map<String, LocalMemCache> CACHES = new ConcurrentHashMap<String, LocalMemCache>();

    private static ScheduledExecutorService purger;

    private MemCacheFactory() {
    }

    /** Starts the purge of expired entries (once). */
    public static synchronized void init() throws Exception {
        if (purger != null) {
            return;
        }
        long interval = Long.parseLong(GlobalCfg.getProperty("memcache.purge.interval.seconds", "60").trim());
        if (interval <= 0) {
            return;
        }
        purger = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "memcache-purge");
                t.setDaemon(true);
                return t;
            }
        });
        purger.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                for (LocalMemCache cache : CACHES.values()) {
                    cache.purge();
                }
            }
        }, interval, interval, TimeUnit.SECONDS);
    }

    /** The cache of that name; never null. */
    public static IMemCache getCache(String name) {
        LocalMemCache cache = CACHES.get(name);
        if (cache == null) {
            synchronized (CACHES) {
                cache = CACHES.get(name);
                if (cache == null) {
                    cache = new LocalMemCache(name);
                    CACHES.put(name, cache);
                }
            }
        }
        return cache;
    }

    /** One entry: the stored form of the value and its expiry (0: none). */
    private static final class Entry {
        final Object value;
        final boolean serialized;
        final long expireAt;

        Entry(Object value, boolean serialized, long expireAt) {
            this.value = value;
            this.serialized = serialized;
            this.expireAt = expireAt;
        }

        boolean expired(long now) {
            return expireAt > 0 && now >= expireAt;
        }
    }

    /** A cache in this JVM with memcached semantics: copies of the values, expiry, atomic counters. */
    private static final class LocalMemCache implements IMemCache {

        private final String name;

        private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

        LocalMemCache(String name) {
            this.name = name;
        }

        @Override
        public boolean keyExists(String key) {
            return live(key) != null;
        }

        @Override
        public Object get(String key) {
            Entry e = live(key);
            if (e == null) {
                return null;
            }
            if (!e.serialized) {
                return e.value;
            }
            try {
                return deserialize((byte[]) e.value);
            } catch (Exception ex) {
                log.error("memcache " + name + ": cannot read the value of " + key, ex);
                return null;
            }
        }

        @Override
        public boolean set(String key, Object value) {
            return set(key, value, 0);
        }

        @Override
        public boolean set(String key, Object value, int ttlSeconds) {
            if (key == null) {
                return false;
            }
            if (value == null) {
                entries.remove(key);
                return false;
            }
            entries.put(key, store(value, expireAt(ttlSeconds)));
            return true;
        }

        @Override
        public boolean delete(String key) {
            if (key == null) {
                return false;
            }
            Entry e = entries.remove(key);
            return e != null && !e.expired(System.currentTimeMillis());
        }

        @Override
        public long incrWithTTL(String key, int ttlSeconds) {
            while (true) {
                long now = System.currentTimeMillis();
                Entry old = entries.get(key);
                Entry next;
                if (old == null || old.expired(now)) {
                    next = new Entry(Long.valueOf(1L), false, expireAt(ttlSeconds));
                    if (old == null ? entries.putIfAbsent(key, next) == null : entries.replace(key, old, next)) {
                        return 1L;
                    }
                } else {
                    long value = toNumber(key, old);
                    next = new Entry(Long.valueOf(value + 1), false, old.expireAt);
                    if (entries.replace(key, old, next)) {
                        return value + 1;
                    }
                }
            }
        }

        /** Removes the expired entries. */
        void purge() {
            long now = System.currentTimeMillis();
            for (Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator(); it.hasNext();) {
                if (it.next().getValue().expired(now)) {
                    it.remove();
                }
            }
        }

        private Entry live(String key) {
            if (key == null) {
                return null;
            }
            Entry e = entries.get(key);
            if (e != null && e.expired(System.currentTimeMillis())) {
                entries.remove(key, e);
                return null;
            }
            return e;
        }

        private long toNumber(String key, Entry e) {
            Object value = e.serialized ? null : e.value;
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            if (value instanceof String) {
                try {
                    return Long.parseLong(((String) value).trim());
                } catch (NumberFormatException ex) {
                    // reported below
                }
            }
            throw new IllegalStateException("memcache " + name + ": the value of " + key + " is not a number");
        }

        private static long expireAt(int ttlSeconds) {
            return ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000L : 0L;
        }

        /** Immutable values are kept as they are, other serializable ones as bytes, the rest by reference. */
        private Entry store(Object value, long expireAt) {
            if (value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof Character || !(value instanceof Serializable)) {
                return new Entry(value, false, expireAt);
            }
            try {
                return new Entry(serialize(value), true, expireAt);
            } catch (IOException ex) {
                // something inside is not serializable: keep the object itself
                return new Entry(value, false, expireAt);
            }
        }
    }

    private static byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(value);
        out.close();
        return bytes.toByteArray();
    }

    private static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader != null) {
                    try {
                        return Class.forName(desc.getName(), false, loader);
                    } catch (ClassNotFoundException e) {
                        // fall back to the default resolution
                    }
                }
                return super.resolveClass(desc);
            }
        };
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
