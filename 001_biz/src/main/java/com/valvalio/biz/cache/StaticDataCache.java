/*
 * Loads the static attribute table from SYS_Static_GetAllStaticData and indexes it three ways in
 * one map. loadDataByTypeId groups rows into a list per TYPE_ID. The other two loaders read that
 * map, so it must be built first; they add per-parent lists and per-item name and row entries.
 * loadData merges all three into the first map, and the separator constants keep the key families
 * apart.
 */
package com.valvalio.biz.cache;

import com.valvalio.cache.localcache.AbstractReadOnlyCache;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.service.client.ServiceFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用属性定义（静态表）CACHE
 * 
 */
public class StaticDataCache extends AbstractReadOnlyCache
{
    /** 分隔符1 */
    public static final String keySeparator1 = "^.^";
    
    /** 分隔符2 */
    public static final String keySeparator2 = "^-^";
    
    /** 分隔符3 */
    public static final String keySeparator3 = "^+^";
    
    /** 构造函数 */
    public StaticDataCache()
    {
    }
    
    /**
     * 初始化入口函数
     * 
     * @return
     * @throws Exception
     */
    @Override
    public Map<String, Object> loadData() throws Exception
    {
        // 按类型编码存储
        Map<String, Object> byType = this.loadDataByTypeId();
        
        // 按类型编码、父项主键编码
        Map<String, Object> byTypePdata = this.loadDataByTypeIdPdataId(byType);
        
        // 按类型编码、项建编码
        Map<String, Object> byTypeData = this.loadDataByTypeIdDataId(byType);
        
        // 合并结果集
        byType.putAll(byTypePdata);
        // This merge runs last, so if a key appeared in both maps the item entry would win. byType
        // is changed only after both loaders have finished reading it.
        byType.putAll(byTypeData);
        
        // 返回结果集
        return byType;
    }
    
    /**
     * 通用属性定义（静态表）- 按类型编码存储
     * 
     * @return
     * @throws Exception
     */
    private Map<String, Object> loadDataByTypeId() throws Exception
    {
        // 结果集
        Map<String, Object> rtn = new HashMap<String, Object>();
        
        // 输入、输出对象
        IDataInput input = new DataInput();
        // Grouping below only joins rows with the same TYPE_ID when they arrive next to each
        // other.
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllStaticData", input);
        IDataset datas = output.getData();
        
        // 开始解析结果
        String preKey = null;
        IDataset value = new DatasetList();
        for (int i = 0; i < datas.size(); i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("TYPE_ID");
            
            // 从头部开始遍历
            if (0 == i)
            {
                value.add(data);
            }
            // 中间过程
            else
            {
                // 同一个类型编码下
                if (preKey.equals(key))
                {
                    value.add(data);
                }
                // 新的类型编码
                else
                {
                    // A change of TYPE_ID closes the current run. For TYPE_IDs A, A, B, this
                    // stores A with the first two rows and starts a new list holding the B row. If
                    // A appeared again later, its new run would replace this list.
                    rtn.put(preKey, value);
                    value = new DatasetList();
                    value.add(data);
                }
            }
            
            // preKey is updated after the comparison, so after the loop it names the last run,
            // which the final put stores. With no rows at all, that put stores an empty list under
            // a null key.
            preKey = key;
        }
        
        // 将最后一个类型编码存储
        rtn.put(preKey, value);
        
        // 返回结果集
        return rtn;
    }
    
    /**
     * 通用属性定义（静态表-具有父项）- 按类型编码、父项主键编码存储
     * 
     * @return
     * @throws Exception
     */
    private Map<String, Object> loadDataByTypeIdPdataId(Map<String, Object> cache) throws Exception
    {
        // 结果集
        Map<String, Object> rtn = new HashMap<String, Object>();
        
        for (String key : cache.keySet())
        {
            IDataset value = (IDataset) cache.get(key);
            
            // 筛选出具有父项的类型编码
            IDataset value2 = new DatasetList();
            for (int i = 0; i < value.size(); i++)
            {
                IData data = value.getData(i);
                String pDataId = data.getString("PDATA_ID");
                
                // Rows with a null or empty PDATA_ID are left out of this index, and a type with
                // no such rows adds nothing.
                if (null == pDataId || "".equals(pDataId))
                {
                    continue;
                }
                
                // 存储到临时结果集中
                value2.add(data);
            }
            
            // 非具有父项类型编码，则跳过
            if (0 == value2.size())
            {
                continue;
            }
            
            // 开始解析
            Map<String, IDataset> datasByPdataId = new HashMap<String, IDataset>();
            for (int i = 0; i < value2.size(); i++)
            {
                IData data = value2.getData(i);
                String pDataId = data.getString("PDATA_ID");
                
                // Rows are grouped by PDATA_ID regardless of order. Type T with parents P1, P2, P1
                // yields T^.^P1 with two rows and T^.^P2 with one.
                IDataset datas = datasByPdataId.get(pDataId);
                if (null == datas)
                {
                    datas = new DatasetList();
                    datasByPdataId.put(pDataId, datas);
                }
                
                datas.add(data);
            }
            
            // 存储到结果集
            for (String pDataId : datasByPdataId.keySet())
            {
                rtn.put(key + keySeparator1 + pDataId, datasByPdataId.get(pDataId));
            }
        }
        
        // 返回结果集
        return rtn;
    }
    
    /**
     * 通用属性定义（静态表）- 按类型编码、项目编码
     * 
     * @return
     * @throws Exception
     */
    private Map<String, Object> loadDataByTypeIdDataId(Map<String, Object> cache) throws Exception
    {
        // 结果集
        Map<String, Object> rtn = new HashMap<String, Object>();
        
        // 开始解析, 返回IData和名称，两种方式
        for (String key : cache.keySet())
        {
            IDataset value = (IDataset) cache.get(key);
            
            for (int i = 0; i < value.size(); i++)
            {
                IData data = value.getData(i);
                String dataId = data.getString("DATA_ID");
                // Each row gives two entries: T^-^1 holds the DATA_NAME string, and T^+^1 holds a
                // one-row DatasetList built from the row. A DATA_ID repeated within one type keeps
                // the last row for both.
                String dataName = data.getString("DATA_NAME");
                
                // 1. 按照名称返回
                rtn.put(key + keySeparator2 + dataId, dataName);
                
                // 2. 按照IData返回
                rtn.put(key + keySeparator3 + dataId, new DatasetList(data));
            }
        }
        
        // 返回结果集
        return rtn;
    }
}
