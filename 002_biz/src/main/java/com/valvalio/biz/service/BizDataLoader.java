/*
 * A prepare job that initialises the distributed cache and then the local cache. It holds this
 * instance's lock, so concurrent runs of the same job execute one after another. destroy releases
 * nothing.
 */
package com.valvalio.biz.service;

import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.memcache.MemCacheFactory;
import com.valvalio.common.prepare.IPrepareJob;

import org.apache.log4j.Logger;

public class BizDataLoader implements IPrepareJob {

	private static final transient Logger log = Logger.getLogger(BizDataLoader.class);

	@Override
	public void run() throws Exception {
		synchronized (this) {
			log.info("初始化分布式缓存...");
			MemCacheFactory.init();
			log.info("初始化本地缓存...");
			CacheFactory.init();
		}
	}

	@Override
	public void destroy() throws Exception {

	}

}
