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
 * VIP类型数据: VIP类型编码对应VIP类型名称 CACHE
 * 
 */
public class VipTypeDataCache extends AbstractReadOnlyCache
{
    /** 构造函数 */
    public VipTypeDataCache()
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
     * VIP类型: VIP类型编码对应VIP类型（按分表）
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
        // Builds a lookup map from VIP type code to VIP type name. loadDataByKey makes this one
        // service call with a new DataInput and stores each row's VIP_TYPE under a key built from
        // its VIP_TYPE_CODE. Exceptions from the call propagate out of loadData.
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllVipTypeData", input);
        IDataset datas = output.getData();
        
        // 开始解析结果
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("VIP_TYPE_CODE");
            
            // Code 2 lands under VIP_TYPE_CODE2^^VIP_TYPE. A repeated code keeps the last row's
            // value, and no rows leave the map empty.
            rtn.put("VIP_TYPE_CODE" + key + "^^" + "VIP_TYPE", data.getString("VIP_TYPE"));
        }
        
        // 返回结果集
        return rtn;
    }
}
