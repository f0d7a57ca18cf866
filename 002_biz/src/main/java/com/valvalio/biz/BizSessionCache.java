package com.valvalio.biz;

import com.valvalio.cache.memcache.MemCacheFactory;
import com.valvalio.cache.memcache.interfaces.IMemCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Session attributes stored as one map per id in the shared memcache "staticparam_cache".
 */
public class BizSessionCache {
	
	public static IMemCache cache = MemCacheFactory.getCache("staticparam_cache");
	
	private String id;
	
	public BizSessionCache(String id) {
		this.id = id;
		// Creates an empty map only for a new id, so an existing session's data is never
		// overwritten: the check and the set are one step for every session of this JVM.
		synchronized (BizSessionCache.class) {
			if(!cache.keyExists(id)) {
				cache.set(this.id, new HashMap<String, Object>());
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Object> getCacheData() {
		return (Map<String, Object>) cache.get(getId());
	}
	
	private void setCacheData(Map<String, Object> data) {
		cache.set(getId(), data);
	}
	
	/**
	 * Read, modify and write back the whole map. This is not atomic, so two concurrent writers on
	 * the same id can lose each other's updates.
	 */
	public void setAttribute(String key, Object value) {
		Map<String, Object> data = getCacheData();
		if (data == null) {
			data = new HashMap<String, Object>();
		}
		data.put(key, value);
		setCacheData(data);
	}
	
	public Object getAttribute(String key) {
		// Throws NullPointerException once the entry has been invalidated or has expired from the
		// cache.
		return getCacheData().get(key);
	}
	
	public Object removeAttribute(String key) {
		Map<String, Object> data = getCacheData();
		if (data == null) {
			return null;
		}
		Object obj = data.remove(key);
		setCacheData(data);
		return obj;
	}

	public String getId() {
		return id;
	}

	public void invalidate() {
		cache.delete(getId());
	}
}
