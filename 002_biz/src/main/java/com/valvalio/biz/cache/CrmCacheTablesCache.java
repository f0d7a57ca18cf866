/*
 * Maps each TABLE_NAME returned by SYS_CrmCacheTables_GetList to a six-character slice of its
 * VERSION string. Readers can then compare a short version token per table.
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

public class CrmCacheTablesCache extends AbstractReadOnlyCache
{
    /**
     * 数据装载
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> loadData() throws Exception
    {
        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_CrmCacheTables_GetList", input);
        IDataset datas = output.getData();
        int size = datas.size();

        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);

            String tableName = data.getString("TABLE_NAME");
            String version = data.getString("VERSION");
            // Colons, hyphens and spaces are removed, then characters 6 to 11 are kept. For
            // example, "ab-cd:ef gh-ijkl" becomes "abcdefghijkl" and then "ghijkl". Fewer than 12
            // characters after stripping throws StringIndexOutOfBoundsException and fails the
            // load.
            version = StringUtils.replaceChars(version, ":- ", "").substring(6, 12);
            // A repeated TABLE_NAME overwrites the earlier version.
            rtn.put(tableName, version);
        }
        return rtn;
    }
}
