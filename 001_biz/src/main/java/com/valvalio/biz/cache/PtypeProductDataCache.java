/*
 * Builds a lookup map from product ID to product type code. loadData hands off to loadDataByKey,
 * which calls the SYS_Static_GetAllPtypeProductData service once with a new DataInput and turns
 * each returned row into one map entry. Any exception from the call propagates out of loadData.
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
 * 省份所有产品编码对应产品类型 CACHE
 * 
 */
public class PtypeProductDataCache extends AbstractReadOnlyCache
{
    /** 构造函数 */
    public PtypeProductDataCache()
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
     * 全局产品编码对应产品类型编码（按分表）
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllPtypeProductData", input);
        IDataset datas = output.getData();
        
        // 开始解析结果
        int size = datas.size();
        // An empty result set skips the loop and returns an empty map.
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("PRODUCT_ID");
            String product_type_code = data.getString("PRODUCT_TYPE_CODE");
            
            // The key is PRODUCT_ID, the ID, ^^ and PRODUCT_TYPE_CODE, so ID 1001 is stored under
            // PRODUCT_ID1001^^PRODUCT_TYPE_CODE. A repeated ID overwrites the earlier row, so the
            // last row wins.
            rtn.put("PRODUCT_ID" + key + "^^" + "PRODUCT_TYPE_CODE", product_type_code);
        }
        
        // 返回结果集
        return rtn;
    }
}
