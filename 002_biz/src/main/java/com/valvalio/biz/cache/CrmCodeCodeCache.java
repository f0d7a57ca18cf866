/*
 * Loads code-table definitions from SYS_CrmCodeCode_GetList into CCRecord objects. Each record is
 * keyed by TAB_NAME and SQL_REF joined with keySeparator. A missing SQL_STMT defaults to an empty
 * string, IS_CACHE to "N" and TTL to 0, so every record has a statement, a cache flag and a TTL
 * even when the source leaves them out.
 */
package com.valvalio.biz.cache;

import com.valvalio.biz.codecode.CCRecord;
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
 * 类描述:静态表数据缓存
 */
public class CrmCodeCodeCache extends AbstractReadOnlyCache
{

    /**
     * key分隔符
     */
    public static final char keySeparator = '^';

    /**
     * 数据装载
     */
    @Override
    public Map<String, Object> loadData() throws Exception
    {
        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_CrmCodeCode_GetList", input);

        IDataset datas = output.getData();
        int size = datas.size();

        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);

            String tabName = data.getString("TAB_NAME");
            String sqlRef = data.getString("SQL_REF");
            String sqlStmt = data.getString("SQL_STMT", "");
            String isCache = data.getString("IS_CACHE", "N");
            String refTabName = data.getString("REL_TAB_NAME");
            String refParamName = data.getString("REL_PARAM_NAME");
            int ttl = data.getInt("TTL", 0);

            CCRecord record = new CCRecord();
            record.setTabName(tabName);
            record.setSqlRef(sqlRef);
            record.setSqlStmt(sqlStmt);
            // Only the first character of IS_CACHE is stored, so "Y" and "YES" both give 'Y'.
            record.setCache(isCache.charAt(0));
            record.setTTL(ttl);
            record.setRefTabName(refTabName);
            record.setRefParamName(refParamName);

            // Appending the char to a String concatenates it. TAB_NAME "T1" and SQL_REF "ALL" give
            // the key "T1^ALL". A null part appears as "null", and a repeated pair keeps the last
            // row.
            rtn.put(tabName + keySeparator + sqlRef, record);

        }

        return rtn;
    }
}
