/*
 * Builds a lookup map from an OBJECTID and DEAL_TYPE pair to an operation type code. loadDataByKey
 * calls SYS_Static_GetAllStaffOperTypeData once. For each row it writes OPER_TYPE_CODE under two
 * keys that name the pair in both orders, so either field can lead when the key is built.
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
 * 全局操作员权限定义 CACHE
 * 
 */
public class StaffOperTypeDataCache extends AbstractReadOnlyCache
{
    /** 构造函数 */
    public StaffOperTypeDataCache()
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
     * 全局操作员权限定义（按分表）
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllStaffOperTypeData", input);
        IDataset datas = output.getData();
        
        // 开始解析结果
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String objectId = data.getString("OBJECTID");
            String dealType = data.getString("DEAL_TYPE");
            String oper_type_code = data.getString("OPER_TYPE_CODE");
            
            // 提供两种查询查询code方式
            rtn.put("OBJECTID" + objectId + "^^" + "DEAL_TYPE" + dealType + "^^" + "OPER_TYPE_CODE", oper_type_code);
            // For object 5 and deal type 0 the keys are OBJECTID5^^DEAL_TYPE0^^OPER_TYPE_CODE and
            // DEAL_TYPE0^^OBJECTID5^^OPER_TYPE_CODE. A repeated pair overwrites both entries with
            // the later row, and an empty result gives an empty map.
            rtn.put("DEAL_TYPE" + dealType + "^^" + "OBJECTID" + objectId + "^^" + "OPER_TYPE_CODE", oper_type_code);
        }
        
        // 返回结果集
        return rtn;
    }
}
