/*
 * Loads log routing configuration from SYS_Logger_GetCfg and builds one LogCfg per TYPE_ID that is
 * exactly four characters long. Each LogCfg carries the numeric type id, threshold, subsystem
 * code, resolved target address, port, and the protocol obtained from Util.getProtocal. The map is
 * keyed by the TYPE_ID string. BizLog.active() is called once all rows are processed and before
 * the map is returned, so it is reached only when the whole load succeeds.
 */
package com.valvalio.biz.cache;

import com.valvalio.biz.BizLog;
import com.valvalio.cache.localcache.AbstractReadOnlyCache;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.service.client.ServiceFactory;
import com.wade.log.Protocal;
import com.wade.log.util.Util;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 日志配置缓存
 */
public class LogCfgCache extends AbstractReadOnlyCache
{

    private final static Logger log = Logger.getLogger(LogCfgCache.class);

    /**
     * 数据装载
     */
    @Override
    public Map<String, Object> loadData() throws Exception
    {
        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_Logger_GetCfg", input);

        IDataset datas = output.getData();
        int size = datas.size();

        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String strTypeId = data.getString("TYPE_ID");
            String strThreshold = data.getString("THRESHOLD");
            String strServIp = data.getString("SERV_IP");
            String strServPort = data.getString("SERV_PORT");
            String strSubSysCode = data.getString("SUBSYS_CODE");

            // PROTOCAL falls back to "udp" when absent. It is lower-cased before lookup, so "TCP"
            // and "tcp" resolve alike.
            String strProtocal = data.getString("PROTOCAL", "udp");

            // The length check comes before parsing. A wrong-length id such as "123" or "12345" is
            // logged and skipped, but a null TYPE_ID throws NullPointerException here.
            if (4 != strTypeId.length())
            {
                log.error("日志类型必须为4位长度！typeId:" + strTypeId);
                continue;
            }

            // A four-character id that is not numeric, such as "ab12", or a non-numeric threshold
            // or port, still throws NumberFormatException and fails the whole load. Leading zeros
            // are lost, so "0012" becomes 12, while the map key keeps "0012".
            long typeId = Long.parseLong(strTypeId);
            long threshold = Long.parseLong(strThreshold);
            int servPort = Integer.parseInt(strServPort);

            LogCfg cfg = new LogCfg();
            cfg.setTypeId(typeId);
            cfg.setThreshold(threshold);
            cfg.setProtocal(Util.getProtocal(strProtocal.toLowerCase()));

            InetAddress addr = null;
            try
            {
                // A host name that cannot be resolved falls back to the loopback address, so the
                // entry is still loaded.
                addr = InetAddress.getByName(strServIp);
            }
            catch (UnknownHostException e)
            {
                log.error("日志目标地址" + strServIp + "不通，启用本地回环地址127.0.0.1");
                addr = InetAddress.getByName("127.0.0.1");
            }

            cfg.setAddr(addr);
            cfg.setServPort(servPort);
            cfg.setSubSysCode(strSubSysCode);

            // A repeated TYPE_ID overwrites the earlier LogCfg.
            rtn.put(strTypeId, cfg);
        }

        // A row that throws above ends the load before this call is reached.
        BizLog.active();

        return rtn;
    }

    /**
     * Serializable holder of one log route. Serialization succeeds only if the Protocal value is
     * itself serializable.
     */
    public static class LogCfg implements Serializable
    {
        private long typeId;
        private long threshold;
        private String subSysCode;
        private InetAddress addr;
        private int servPort;
        private Protocal protocal;

        public long getTypeId()
        {
            return typeId;
        }

        public void setTypeId(long typeId)
        {
            this.typeId = typeId;
        }

        public long getThreshold()
        {
            return threshold;
        }

        public void setThreshold(long threshold)
        {
            this.threshold = threshold;
        }

        public InetAddress getAddr()
        {
            return addr;
        }

        public void setAddr(InetAddress addr)
        {
            this.addr = addr;
        }

        public int getServPort()
        {
            return servPort;
        }

        public void setServPort(int servPort)
        {
            this.servPort = servPort;
        }

        public Protocal getProtocal()
        {
            return protocal;
        }

        public void setProtocal(Protocal val)
        {
            protocal = val;
        }

        public String getSubSysCode()
        {
            return subSysCode;
        }

        public void setSubSysCode(String subSysCode)
        {
            this.subSysCode = subSysCode;
        }
    }
}
