/*
 * Builds a lookup map of user type names per user type code and area code. loadDataByKey calls
 * SYS_Static_GetAllUserTypeData once with a new DataInput. Each row stores its USER_TYPE under two
 * keys that list the same two codes in opposite order, so either code can lead. Exceptions from
 * the call propagate out of loadData.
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
 * 全局产品定义 - 地州用户类型信息 CACHE
 * 
 */
public class UserTypeDataCache extends AbstractReadOnlyCache
{
    /** 构造函数 */
    public UserTypeDataCache()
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
     * 定义 - 地州用户类型（按分表）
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllUserTypeData", input);
        IDataset datas = output.getData();
        
        // 开始解析结果
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            // 用户类型编码
            String userTypeCode = data.getString("USER_TYPE_CODE");
            // 地州编码
            String eparchyCode = data.getString("EPARCHY_CODE");
            // 用户类型名称
            String user_type = data.getString("USER_TYPE");
            
            // 按两种优先顺列存储
            rtn.put("USER_TYPE_CODE" + userTypeCode + "^^" + "EPARCHY_CODE" + eparchyCode + "^^" + "USER_TYPE",
                    user_type);
            // User type 1 in area 0731 gives USER_TYPE_CODE1^^EPARCHY_CODE0731^^USER_TYPE above
            // and EPARCHY_CODE0731^^USER_TYPE_CODE1^^USER_TYPE here. A repeated pair overwrites
            // both with the last row.
            rtn.put("EPARCHY_CODE" + eparchyCode + "^^" + "USER_TYPE_CODE" + userTypeCode + "^^" + "USER_TYPE",
                    user_type);
        }
        
        // 返回结果集
        return rtn;
    }
}
