/*
 * Builds a lookup map of role names keyed by a relation type code and role code pair.
 * loadDataByKey calls SYS_Static_GetAllRelationRoleData once. For every row it writes the ROLE_B
 * name under two keys that list the same two codes in opposite order, so a reader can build the
 * key starting from either code.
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
 * 关联角色 CACHE
 * 
 */
public class RelationRoleDataCache extends AbstractReadOnlyCache
{
    /** 构造函数 */
    public RelationRoleDataCache()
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
     * 关联角色定义 - 按分表方式存储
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllRelationRoleData", input);
        IDataset datas = output.getData();
        
        // 开始解析结果
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String relationTypeCode = data.getString("RELATION_TYPE_CODE");
            String roleCodeB = data.getString("ROLE_CODE_B");
            String role_b = data.getString("ROLE_B");
            
            // 提供两种基于code查name方式
            rtn.put("RELATION_TYPE_CODE" + relationTypeCode + "^^" + "ROLE_CODE_B" + roleCodeB + "^^" + "ROLE_B",
                    role_b);
            // This mirrors the previous key. Relation type 10 with role 1 gives
            // RELATION_TYPE_CODE10^^ROLE_CODE_B1^^ROLE_B above and
            // ROLE_CODE_B1^^RELATION_TYPE_CODE10^^ROLE_B here, and both point to the same name. A
            // row repeating a pair overwrites both entries.
            rtn.put("ROLE_CODE_B" + roleCodeB + "^^" + "RELATION_TYPE_CODE" + relationTypeCode + "^^" + "ROLE_B",
                    role_b);
        }
        
        // 返回结果集
        return rtn;
    }
}
