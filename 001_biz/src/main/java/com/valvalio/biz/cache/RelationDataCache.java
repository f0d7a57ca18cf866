/*
 * Builds a lookup map from relation type code to relation type name. loadData hands off to
 * loadDataByKey, which calls SYS_Static_GetAllRelationData once with a new DataInput and writes
 * one entry per returned row. Exceptions from the call propagate out of loadData.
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
 * 全局通用信息 - 关联信息 CACHE
 * 
 */
public class RelationDataCache extends AbstractReadOnlyCache
{
    /** 构造函数 */
    public RelationDataCache()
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
     * 关联 - 按分表方式存储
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllRelationData", input);
        IDataset datas = output.getData();
        
        // 开始解析结果
        int size = datas.size();
        // No rows gives an empty map.
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("RELATION_TYPE_CODE");
            String relation_type_name = data.getString("RELATION_TYPE_NAME");
            
            // Code R1 is stored under RELATION_TYPE_CODER1^^RELATION_TYPE_NAME. A later row with
            // the same code replaces the earlier name, and a null code becomes the text null in
            // the key through string concatenation.
            rtn.put("RELATION_TYPE_CODE" + key + "^^" + "RELATION_TYPE_NAME", relation_type_name);
        }
        
        // 返回结果集
        return rtn;
    }
}
