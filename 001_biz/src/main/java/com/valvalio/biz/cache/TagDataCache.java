/*
 * Builds a lookup map of parameter values per area code and tag code. loadDataByKey calls
 * SYS_Static_GetAllTagData once. Each row writes four entries: TAG_INFO and TAG_CHAR each appear
 * under two keys that name the area and tag codes in both orders, so a reader can start the key
 * from either code.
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
 * 全局定义 - 参数信息 CACHE
 * 
 */
public class TagDataCache extends AbstractReadOnlyCache
{
    /** 构造函数 */
    public TagDataCache()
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
     * 参数信息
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllTagData", input);
        IDataset datas = output.getData();
        
        // 开始解析结果
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String eparchyCode = data.getString("EPARCHY_CODE");
            String tagCode = data.getString("TAG_CODE");
            String tag_info = data.getString("TAG_INFO");
            String tag_char = data.getString("TAG_CHAR");
            
            // 提供两套查询方式
            rtn.put("EPARCHY_CODE" + eparchyCode + "^^" + "TAG_CODE" + tagCode + "^^" + "TAG_INFO", tag_info);
            // For area 0731 and tag T1, TAG_INFO is reachable as
            // EPARCHY_CODE0731^^TAG_CODET1^^TAG_INFO or TAG_CODET1^^EPARCHY_CODE0731^^TAG_INFO.
            rtn.put("TAG_CODE" + tagCode + "^^" + "EPARCHY_CODE" + eparchyCode + "^^" + "TAG_INFO", tag_info);
            
            rtn.put("TAG_CODE" + tagCode + "^^" + "EPARCHY_CODE" + eparchyCode + "^^" + "TAG_CHAR", tag_char);
            // The TAG_CHAR pair differs from the TAG_INFO pair only in its last segment. A
            // repeated area and tag pair overwrites all four entries with the later row.
            rtn.put("EPARCHY_CODE" + eparchyCode + "^^" + "TAG_CODE" + tagCode + "^^" + "TAG_CHAR", tag_char);
        }
        
        // 返回结果集
        return rtn;
    }
}
