/*
 * Sends timed log records of the types below through LogUtil, but only when logging is active, the
 * type is enabled and the cost passes that type's threshold.
 */
package com.valvalio.biz;

import com.valvalio.biz.util.LogUtil;

import org.apache.log4j.Logger;

public final class BizLog {
	private static final transient Logger log=Logger.getLogger(BizLog.class);
    /**
     * Starts true and only active() writes it, so no method here ever turns the first check in
     * send off.
     */
    private static boolean _LOG_INITIALIZED = true;

    /*请求响应耗时*/
    public static final String LOG_TYPE_PAGE = "1000"; 
    
    /*访问服务的耗时*/
    public static final String LOG_TYPE_SERVICE = "1001"; 
    
    /*daoUtil执行sql的日志*/
    public static final String LOG_TYPE_SQL = "1002";
    
    /*统计服务访问次数*/
	public static final String LOG_TYPE_SERVICE_ACCESS = "1010";
    
    /*监测服务调用HttpHandler的耐时*/
    public static final String LOG_TYPE_HTTP_HANDLER="1003"; 

    public static final void active() {
        _LOG_INITIALIZED = true;
    }

    public static final boolean isActive() {
        return _LOG_INITIALIZED;
    }

    public static final void send(String type, String key, long start, long cost, String content) {
        try {
            if (_LOG_INITIALIZED && LogUtil.isEnable(type) && LogUtil.isThresholdEnable(type, cost)) {
                LogUtil.sendLog(type, key, start, cost, content);
            }
        } catch (Exception e) {
        	log.error("SQL LOG ERROR.", e);
        }
    }
}
