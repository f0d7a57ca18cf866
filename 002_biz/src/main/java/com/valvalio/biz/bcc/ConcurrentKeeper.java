/*
 * Limits calls per named configuration and time window: protect looks the name up in the local
 * config cache, increments a counter in the shared remote cache, throws
 * ConcurrentOverFlowException above the hard threshold and only logs above the warn threshold.
 * Both caches are set in static initializers before any call.
 */
package com.valvalio.biz.bcc;

import com.valvalio.biz.cache.BccCfgCache;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;
import com.valvalio.cache.memcache.MemCacheFactory;
import com.valvalio.cache.memcache.interfaces.IMemCache;

import org.apache.log4j.Logger;

/**
 * 流控组件工具类<br>
 * 流控组件主要功能是对于访问频率的控制，在接入方访问量到达一定阀值之后，开启自我保护。
 */
public final class ConcurrentKeeper {
    private static final transient Logger log = Logger.getLogger(ConcurrentKeeper.class);
    private static final int DEF_SEC_TTL = 3600;
    private static final IMemCache remoteCache;
    private static IReadOnlyCache localCache;

    static {
        remoteCache = MemCacheFactory.getCache("bcc_cache");
    }

    static {
        localCache = null;

        try {
            // If loading fails the error is only logged and localCache stays null.
            localCache = CacheFactory.getReadOnlyCache(BccCfgCache.class);
        } catch (Exception e) {
            log.error("ConcurrentKeeper初始化失败！", e);
        }
    }

    /**
     * 在分布式环境下，调用前先调用该方法申请进入临界区域
     * 
     * @param bccName
     *            限流配置名称
     * @throws Exception
     */
    @SuppressWarnings("boxing")
    public static final void protect(String bccName) throws Exception {
        if (null == bccName) {
            throw new NullPointerException("bccName并发控制名不能为空！");
        }
        // Names with no configuration entry return at once, so only configured names are counted.
        BccCfgCache.BccCfg cfg = (BccCfgCache.BccCfg) localCache.get(bccName);
        if (null == cfg) {
            return;
        }

        // Shifting milliseconds right by 16 groups them into windows of 65536 ms; e.g. 131072 >>
        // 16 = 2 gives key "name:2", and all calls in the same window share that counter.
        String key = bccName + ":" + (System.currentTimeMillis() >> 16); // 按约一分钟的时间窗口计数
        long currentCount = remoteCache.incrWithTTL(key, DEF_SEC_TTL);
        // The hard threshold is checked first, so a count above both only throws and never logs
        // the warning.
        if (currentCount > cfg.hardThreshold) {
            String msg = String
                    .format("%s[%s]并发量已超过阀值，系统开启自我保护。告警值:%d次/分钟, 筏值:%d次/分钟, 当前值:%d次/分钟", cfg.remark, bccName,
                            cfg.warnThreshold, cfg.hardThreshold, currentCount);
            throw new ConcurrentOverFlowException(msg);
        }
        if (currentCount > cfg.warnThreshold) {
            String msg = String.format("%s[%s]并发量已超告警阀值， 告警值:%d次/分钟, 筏值:%d次/分钟, 当前值:%d次/分钟", cfg.remark,
                    bccName, cfg.warnThreshold, cfg.hardThreshold, currentCount);
            log.warn(msg);
        }
    }
}
