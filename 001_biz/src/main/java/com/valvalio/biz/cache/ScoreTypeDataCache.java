/*
 * Builds a lookup map from score type code to score type name. loadDataByKey calls
 * SYS_Static_GetAllScoreTypeData once with a new DataInput and stores each row's SCORE_TYPE_NAME
 * under a key built from its SCORE_TYPE_CODE. Exceptions from the call propagate out of loadData.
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
 * 积分类型数据: 积分类型编码对应积分类型 CACHE
 * 
 */
public class ScoreTypeDataCache extends AbstractReadOnlyCache
{
    /** 构造函数 */
    public ScoreTypeDataCache()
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
     * 积分类型数据: 积分类型编码对应积分类型名称（按分表）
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllScoreTypeData", input);
        IDataset datas = output.getData();
        
        // 开始解析结果
        for (int i = 0; i < datas.size(); i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("SCORE_TYPE_CODE");
            String score_type_name = data.getString("SCORE_TYPE_NAME");
            
            // Code 01 lands under SCORE_TYPE_CODE01^^SCORE_TYPE_NAME. A repeated code keeps the
            // last row's name, and no rows leave the map empty.
            rtn.put("SCORE_TYPE_CODE" + key + "^^" + "SCORE_TYPE_NAME", score_type_name);
        }
        
        // 返回结果集
        return rtn;
    }
}
