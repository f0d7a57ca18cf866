/*
 * Sends typed log records to remote collectors through LogFactory, taking the address, port and
 * protocol for each message type from LogCfgCache. A static initializer reads system.properties
 * once. Logging is switched on, and the cache loaded, only when system.log.enable is exactly
 * "true". Every sendLog overload ends in the ILogData version. isEnable and isThresholdEnable let
 * callers check the configuration before they build a record.
 */
package com.valvalio.biz.util;

import com.valvalio.biz.cache.LogCfgCache;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.wade.log.ILogData;
import com.wade.log.LogFactory;
import com.wade.log.Protocal;
import com.wade.log.impl.LogData;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class LogUtil {

    private static final transient Logger log = Logger.getLogger(LogUtil.class);
    private static IReadOnlyCache cache = null;
    /**
     * Set only by the static initializer. While it is false, the cache is never read and the check
     * and send methods return early.
     */
    private static boolean logEnable = false;

    static {
        try {
            Properties system = new Properties();
            InputStream is = LogUtil.class.getClassLoader()
                    .getResourceAsStream("system.properties");
            // If the resource is missing, getResourceAsStream returns null and load throws. The
            // catch below logs this and leaves logging off.
            system.load(is);
            String strLogEnable = system.getProperty("system.log.enable",
                    "false");
            if ("true".equals(strLogEnable)) {
                logEnable = true;
                cache = CacheFactory.getReadOnlyCache(LogCfgCache.class);
            }
            is.close();
        } catch (Exception e) {
            log.error(LogUtil.class.getName() + "初始化出错！"
                    + LogCfgCache.class.getName(), e);
        }
    }

    private LogUtil() {
    }

    /**
     * Returns true only when logging is on and the type has a LogCfg entry.
     */
    public static final boolean isEnable(String msgType) throws Exception {
        if (!logEnable) {
            return false;
        }

        LogCfgCache.LogCfg cfg = (LogCfgCache.LogCfg) cache.get(msgType);
        return null != cfg;
    }

    /**
     * A threshold of -1 disables logging and 0 always enables it. Otherwise only costs strictly
     * above the threshold pass: with 500, a cost of 500 gives false and 501 gives true. A type
     * with no configuration throws NullPointerException instead of returning false, unlike
     * isEnable.
     */
    public static final boolean isThresholdEnable(String msgType, long cost)
            throws Exception {
        if (!logEnable) {
            return false;
        }

        LogCfgCache.LogCfg cfg = (LogCfgCache.LogCfg) cache.get(msgType);

        if (null == cfg) {
            throw new NullPointerException("根据msgType=" + msgType + ",未取到日志配置信息!");
        }

        long threshold = cfg.getThreshold();
        if (-1L == threshold) {
            return false; // 禁用
        } else if (0L == threshold) {
            return true; // 启用，大小为0L
        }
        return cost > cfg.getThreshold();
    }

    /**
     * Packs the key, start time and cost under X_ fields. A null content leaves X_CONTENT out of
     * the map.
     */
    public static final void sendLog(String msgType, String key, long startTime,
            long cost, String content) throws Exception {
        IData data = new DataMap();
        data.put("X_KEY", key);
        data.put("X_START_TIME", startTime);
        data.put("X_COST", cost);
        if (content != null) {
            data.put("X_CONTENT", content);
        }

        sendLog(msgType, data);
    }

    /**
     * Writes X_KEY into the caller's own map, so that map is changed. A null map is passed on as
     * is.
     */
    public static final void sendLog(String msgType, String key, IData data)
            throws Exception {
        if (data != null) {
            data.put("X_KEY", key);
        }

        sendLog(msgType, data);
    }

    public static final void sendLog(String msgType, IData data)
            throws Exception {
        LogData logData = new LogData(msgType, data);

        sendLog(logData);
    }

    /**
     * Returns silently for a null record or when logging is off. Throws NullPointerException when
     * the record's type has no LogCfg entry.
     */
    public static final void sendLog(ILogData logData) throws Exception {
        if (!logEnable) {
            return;
        }
        if (logData == null) {
            return;
        }

        String msgType = logData.getType();

        LogCfgCache.LogCfg cfg = (LogCfgCache.LogCfg) cache.get(msgType);

        if (null == cfg) {
            throw new NullPointerException("根据msgType=" + msgType + ",未取到日志配置信息!");
        }

        InetAddress addr = cfg.getAddr();
        int port = cfg.getServPort();
        Protocal protocal = cfg.getProtocal();

        LogFactory.sendLog(addr, port, protocal, logData);

        // The host and protocol print as empty text when the configuration leaves them null.
        if (log.isDebugEnabled()) {
            log.debug("发送日志：" + (addr != null ? addr.getHostName() : "")
                    + ":" + port + "|" + (protocal != null ? protocal.getValue() : ""));
        }
    }

    /**
     * Only prints two messages and sends nothing.
     */
    public static void main(String[] args) throws Exception {

        System.out.println("开始发送...");
        System.out.println("发送完毕...");
    }

}
