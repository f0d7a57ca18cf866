/*
 * Builds a lookup map of trade type names per trade type code and area code. loadDataByKey calls
 * SYS_Static_GetAllTradeTypeData once with a new DataInput. Each row stores its TRADE_TYPE under
 * two keys that list the same two codes in opposite order, so either code can lead. Exceptions
 * from the call propagate out of loadData.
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

/**
 * 全局产品定义 - 地州业务类型信息 CACHE
 * 
 */
public class TradeTypeDataCache extends AbstractReadOnlyCache
{
    /** 构造函数 */
    public TradeTypeDataCache()
    {
    }
    
    /**
     * 初始化入口函数
     */
    @Override
    public Map<String, Object> loadData() throws Exception
    {
        // 默认使用分缓存
        return loadDataByKey();
    }
    
    /**
     * 全局产品定义 - 地州业务类型（按分表）
     * 
     * @return
     * @throws Exception
     */
    private Map<String, Object> loadDataByKey() throws Exception
    {
        // 结果集
        Map<String, Object> rtn = new HashMap<String, Object>();
        
        // 输入、输出对象
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllTradeTypeData", input);
        IDataset datas = output.getData();
        
        // 开始解析结果
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            // 业务类型编码
            String tradeTypeCode = data.getString("TRADE_TYPE_CODE");
            // 地州编码
            String eparchyCode = data.getString("EPARCHY_CODE");
            // 业务类型名称
            String trade_type = data.getString("TRADE_TYPE");
            
            // 按两种优先顺列存储
            rtn.put("TRADE_TYPE_CODE" + tradeTypeCode + "^^" + "EPARCHY_CODE" + eparchyCode + "^^" + "TRADE_TYPE",
                    trade_type);
            // Trade type 10 in area 0731 gives TRADE_TYPE_CODE10^^EPARCHY_CODE0731^^TRADE_TYPE
            // above and EPARCHY_CODE0731^^TRADE_TYPE_CODE10^^TRADE_TYPE here. A repeated pair
            // overwrites both entries with the last row.
            rtn.put("EPARCHY_CODE" + eparchyCode + "^^" + "TRADE_TYPE_CODE" + tradeTypeCode + "^^" + "TRADE_TYPE",
                    trade_type);
        }
        
        // 返回结果集
        return rtn;
    }
}
