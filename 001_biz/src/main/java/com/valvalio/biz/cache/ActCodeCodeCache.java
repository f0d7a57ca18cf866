/*
 * Turns every row of SYS_ActCodeCode_GetList into a CCRecord and stores it under TAB_NAME, the
 * separator, then SQL_REF. SQL_STMT defaults to an empty string, IS_CACHE to "N" and TTL to 0. A
 * repeated table and reference pair keeps only the last row.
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

public class ActCodeCodeCache extends AbstractReadOnlyCache
{
    /**
     * Joins the table name and the SQL reference in each map key, so T1 and Q1 give "T1^Q1".
     * Lookups must build their keys with this same character.
     */
    public final static char keySeparator = '^';

    @Override
    public Map<String, Object> loadData() throws Exception
    {
        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_ActCodeCode_GetList", input);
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
            // Only the first character of IS_CACHE is kept, so an empty string here throws instead
            // of taking the "N" default.
            record.setCache(isCache.charAt(0));
            record.setTTL(ttl);
            record.setRefTabName(refTabName);
            record.setRefParamName(refParamName);
            rtn.put(tabName + keySeparator + sqlRef, record);
        }
        return rtn;
    }
}
