/*
 * Builds a lookup map from resource type code to resource type. loadDataByKey calls
 * SYS_Static_GetAllResTypeData once with a new DataInput and stores each row's RES_TYPE under a
 * key built from its RES_TYPE_CODE. Exceptions from the call propagate out of loadData.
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
 * 资源类型数据: 资源类型编码对应资源类型 CACHE
 * 
 */
public class ResTypeDataCache extends AbstractReadOnlyCache
{
    /** 构造函数 */
    public ResTypeDataCache()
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
     * 资源类型数据: 资源类型编码对应资源类型（按分表）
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllResTypeData", input);
        IDataset datas = output.getData();
        
        // 开始解析结果
        for (int i = 0; i < datas.size(); i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("RES_TYPE_CODE");
            String res_type = data.getString("RES_TYPE");
            
            // Code A1 lands under RES_TYPE_CODEA1^^RES_TYPE. A duplicate code keeps the last row's
            // value, and an empty result set leaves the map empty.
            rtn.put("RES_TYPE_CODE" + key + "^^" + "RES_TYPE", res_type);
        }
        
        // 返回结果集
        return rtn;
    }
}
