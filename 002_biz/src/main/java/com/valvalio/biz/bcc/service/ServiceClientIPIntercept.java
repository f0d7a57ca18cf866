/*
 * Applies the flow control rules before each service call: invokeBefore maps the caller's
 * X-Forwarded-For value to a client name, counts calls per client, service and time window in the
 * shared bcc_cache, and returns false to stop the interceptor chain once the hard threshold is
 * passed. It records the start time in a thread-local that invokeAfter reads to log the elapsed
 * time at debug level.
 */
package com.valvalio.biz.bcc.service;

import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;
import com.valvalio.cache.memcache.MemCacheFactory;
import com.valvalio.cache.memcache.interfaces.IMemCache;
import com.valvalio.service.server.bcc.ServiceBCCIntercept;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流量控制,前置拦截器.
 */
public class ServiceClientIPIntercept extends ServiceBCCIntercept {
	private static final Logger LOG = LoggerFactory.getLogger(ServiceClientIPIntercept.class);
	/**
	 * Per-thread start time, so that invokeAfter on the same thread pairs with its invokeBefore.
	 */
	private static ThreadLocal<Long> startTime = new ThreadLocal<>();

	public ServiceClientIPIntercept() {
		super();
	}

	// args[0]：serviceName:服务名；
	// args[3]：XForwardedFor:http请求头X-Forwarded-For字段；
	// 返回值表示是否继续拦截器链，true :继续；false：停止
	@Override
	public boolean invokeBefore(Object... args) throws Exception {
		String serviceName = (String)args[0];
		String xForwardedFor = (String)args[3];
		long time = System.currentTimeMillis();
		startTime.set(time);
		// Requests without the header pass unchecked and are not counted.
		if(StringUtils.isBlank(xForwardedFor)){
			LOG.warn("根据X-Forwarded-For从HTTP头部未能取到客户端来源IP地址!");
			return true;
		}
		IMemCache bccCache = MemCacheFactory.getCache("bcc_cache");
		IReadOnlyCache clientIpCache = CacheFactory.getReadOnlyCache(ClientIpCache.class);
		IReadOnlyCache flowCtrlCache = CacheFactory.getReadOnlyCache(FlowCtrlCache.class);
		String clientName = (String)clientIpCache.get(xForwardedFor);
		// The window is milliseconds >> 16, about 65.5 seconds; e.g. client A and service query at
		// 131072 ms give "bcc-A-query@2".
		String bccKey = "bcc-" + clientName + "-" + serviceName +"@" + (System.currentTimeMillis() >> 16);
		
		// The counter is increased before the rule lookup, so calls are counted even for pairs
		// with no rule.
		long currentCount = bccCache.incrWithTTL(bccKey, 3600);
		FlowCtrlCache.FlowCtrlCfg cfg = (FlowCtrlCache.FlowCtrlCfg) flowCtrlCache.get(clientName + "-" + serviceName);
        if (null == cfg) {
            return true;
        }
        if (currentCount > cfg.hardThreshold) {
            String msg = "接入渠道:" + clientName + ", 服务名:" + serviceName + ", 流量已超硬阀值, 系统已开启自我保护! 预警阀值:" + cfg.warnThreshold + "次/分钟; 硬阀值:"
            		+ cfg.hardThreshold + "次/分钟，当前流量:"+currentCount+"次/分钟。";
            LOG.error(msg);
            return false;
        }
        if (currentCount > cfg.warnThreshold) {
        	LOG.warn("接入渠道:" + clientName + ", 服务名:" + serviceName + ", 流量已超预警阀值。预警阀值: " + cfg.warnThreshold + "次/分钟; 硬阀值:"
            		+ cfg.hardThreshold + "次/分钟，当前流量:"+currentCount+"次/分钟。");
        }
        return true;
	}


	// 记录服务接入耗时，始终继续拦截器链
	@Override
	public boolean invokeAfter(Object... args) throws Exception {
		long time = System.currentTimeMillis();
		if(LOG.isDebugEnabled() && startTime.get() != null){
			LOG.debug("服务接入耗时:" + (time-startTime.get()));
		}
		return true;
	}
}
