/*
 * Refreshes in-process caches when an asynchronous task asks for it, reading TYPE, CLASS_NAME and
 * NAME from the task parameters. TYPE "R" refreshes the read-only cache that CacheFactory returns
 * for each class named in the comma-separated CLASS_NAME. TYPE "RW" refreshes the read-write cache
 * registered under NAME. A blank required parameter or any other TYPE is logged, and the task then
 * ends without refreshing anything.
 */
package com.valvalio.biz.flushcache;

import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;
import com.valvalio.cache.localcache.interfaces.IReadWriteCache;
import com.valvalio.mq.client.consume.AsyncTaskExecutor;
import org.apache.commons.lang3.StringUtils;

import java.util.Map;

import org.apache.log4j.Logger;

public class LocalCacheRefreshTask extends AsyncTaskExecutor {
    private static final Logger log = Logger.getLogger(LocalCacheRefreshTask.class);

    public void doAsyncTask(String taskId, Map<String, Object> param) throws Exception {
        try {
            String type = (String) param.get("TYPE");
            String className = (String) param.get("CLASS_NAME");
            String name = (String) param.get("NAME");

            if (StringUtils.isBlank(type)) {
                log.error("刷新本次缓存发生错误,未传TYPE参数! type:" + type);
                return;
            }
            if ("R".equals(type)) {// 只读缓存
                if (StringUtils.isBlank(className)) {
                    log.error("未传CLASS_NAME参数! className:" + className);
                    return;
                }
                // StringUtils.split drops empty tokens, so "a.B,,a.C" yields two names. If one
                // name cannot be loaded, the exception leaves the loop: caches refreshed before it
                // stay refreshed, and the names after it are skipped.
                String[] arrClazzName = StringUtils.split(className, ",");
                for (String clazzName : arrClazzName) {
                    Class<?> cacheClazz = Class.forName(clazzName);
                    IReadOnlyCache cache = CacheFactory.getReadOnlyCache(cacheClazz);
                    // A null cache means the factory holds nothing for that class; it is skipped
                    // without a log line.
                    if (null != cache) {
                        cache.refresh();
                        log.info("本地只读缓存刷新成功:" + cacheClazz);
                    }
                }
            } else if ("RW".equals(type)) {// 读写缓存
                if (StringUtils.isBlank(name)) {
                    log.error("未传NAME参数! name:" + name);
                    return;
                }
                IReadWriteCache cache = CacheFactory.getReadWriteCache(name);
                if (null != cache) {
                    cache.refresh();
                    log.info("本地读写缓存刷新成功:" + name);
                }
            } else {
                log.error("错误的缓存类型编码! type:" + type);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
