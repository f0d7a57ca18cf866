/*
 * Builds a lookup map from bank code to bank name. loadDataByKey calls
 * SYS_Static_GetAllSuperBankData once with a new DataInput and stores each row's SUPER_BANK under
 * a key built from its SUPER_BANK_CODE. Exceptions from the call propagate out of loadData.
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
 * 银行数据: 银行代码对应银行名称 CACHE
 * 
 */
public class SuperBankDataCache extends AbstractReadOnlyCache
{
    /** 构造函数 */
    public SuperBankDataCache()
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
     * 银行数据: 银行代码对应银行名称（按分表）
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllSuperBankData", input);
        IDataset datas = output.getData();
        
        // 开始解析结果
        for (int i = 0; i < datas.size(); i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("SUPER_BANK_CODE");
            String bank_name = data.getString("SUPER_BANK");
            
            // Code B1 lands under SUPER_BANK_CODEB1^^SUPER_BANK. A repeated code keeps the last
            // row's name, and an empty result leaves the map empty.
            rtn.put("SUPER_BANK_CODE" + key + "^^" + "SUPER_BANK", bank_name);
        }
        
        // 返回结果集
        return rtn;
    }
}
