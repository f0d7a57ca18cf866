/*
 * Builds a read-only map of BCC limits by calling the SYS_Bcc_GetCfg service once per load. Each
 * row is keyed by BCC_NAME. Each value is a BccCfg with the warning and hard limits parsed as
 * integers, plus the remark text. Readers get the numbers already converted and do not reparse
 * strings.
 */
package com.valvalio.biz.cache;

import com.valvalio.cache.localcache.AbstractReadOnlyCache;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.service.client.ServiceFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class BccCfgCache extends AbstractReadOnlyCache
{

    private final static Logger log = Logger.getLogger(BccCfgCache.class);

    /**
     * 数据装载
     */
    @Override
    public Map<String, Object> loadData() throws Exception
    {
        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_Bcc_GetCfg", input);

        IDataset datas = output.getData();
        int size = datas.size();

        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String bccName = data.getString("BCC_NAME");
            String warnThreshold = data.getString("WARN_THRESHOLD");
            String hardThreshold = data.getString("HARD_THRESHOLD");
            String remark = data.getString("REMARK");

            BccCfg cfg = new BccCfg();
            cfg.bccName = bccName;
            // Integer.parseInt throws NumberFormatException on a null, blank or non-numeric
            // threshold, such as "10.5". That aborts the whole load rather than skipping the one
            // row.
            cfg.warnThreshold = Integer.parseInt(warnThreshold);
            cfg.hardThreshold = Integer.parseInt(hardThreshold);
            cfg.remark = remark;

            // A repeated BCC_NAME overwrites the earlier entry, so the last row returned wins.
            rtn.put(bccName, cfg);
        }
        return rtn;
    }

    /**
     * Plain holder filled only by loadData; warnThreshold and hardThreshold are stored as read,
     * with no check of their order.
     */
    public static class BccCfg
    {
        public String bccName;
        public int warnThreshold;
        public int hardThreshold;
        public String remark;
    }

}
