/*
 * Builds a read-only map from each table name to a six-character version stamp. The data comes
 * from one call to the SYS_ActCacheTables_GetList service with an empty input. Rows are read in
 * order, so a repeated TABLE_NAME keeps the last row's stamp.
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

import org.apache.commons.lang.StringUtils;

public class ActCacheTablesCache extends AbstractReadOnlyCache
{
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> loadData() throws Exception
    {
        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_ActCacheTables_GetList", input);
        IDataset datas = output.getData();
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String tableName = data.getString("TABLE_NAME");
            String version = data.getString("VERSION");
            // Strips every colon, hyphen and space, then keeps characters 6 to 11. For example
            // "12-34 56:789012" becomes "123456789012" and yields "789012". The stripped value
            // needs at least 12 characters or substring throws.
            version = StringUtils.replaceChars(version, ":- ", "").substring(6, 12);
            rtn.put(tableName, version);
        }
        return rtn;
    }
}
