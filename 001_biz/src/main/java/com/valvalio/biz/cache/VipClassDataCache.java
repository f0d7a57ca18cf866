/*
 * Builds a lookup map of VIP class names per VIP type code and class ID. loadDataByKey calls
 * SYS_Static_GetAllVipClassData once with a new DataInput. Each row stores CLASS_NAME under two
 * keys that list the same two codes in opposite order, so a lookup can start from either one.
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
 * VIP等级数据: VIP等级编码对应VIP等级名称 CACHE
 * 
 */
public class VipClassDataCache extends AbstractReadOnlyCache
{
    /** 构造函数 */
    public VipClassDataCache()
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
     * VIP等级: VIP等级编码对应VIP等级名称（按分表）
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllVipClassData", input);
        IDataset datas = output.getData();
        
        // 开始解析结果
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            // vip类型编码
            String vipTypeCode = data.getString("VIP_TYPE_CODE");
            // vip等级编码
            String classId = data.getString("CLASS_ID");
            // vip等级名称
            String class_name = data.getString("CLASS_NAME");
            
            // 按两种优先顺列存储
            rtn.put("VIP_TYPE_CODE" + vipTypeCode + "^^" + "CLASS_ID" + classId + "^^" + "CLASS_NAME", class_name);
            // VIP type 2 with class 3 gives VIP_TYPE_CODE2^^CLASS_ID3^^CLASS_NAME above and
            // CLASS_ID3^^VIP_TYPE_CODE2^^CLASS_NAME here. A repeated pair keeps the last row's
            // name, and an empty result gives an empty map.
            rtn.put("CLASS_ID" + classId + "^^" + "VIP_TYPE_CODE" + vipTypeCode + "^^" + "CLASS_NAME", class_name);
        }
        
        // 返回结果集
        return rtn;
    }
}
