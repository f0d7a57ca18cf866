/*
 * Loads all discount rows from SYS_Static_GetAllDiscntData. Each discount's name goes under
 * "DISCNT_CODE<code>^^DISCNT_NAME" and its explanation under "DISCNT_CODE<code>^^DISCNT_EXPLAIN".
 * Only these two fields reach the returned map.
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

public class DiscntDataCache extends AbstractReadOnlyCache
{

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> loadData() throws Exception
    {
        return loadDataByKey();

    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> loadDataByKey() throws Exception
    {

        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllDiscntData", input);
        IDataset datas = output.getData();
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            // The code is used exactly as read, so "5" and "05" produce different keys.
            String key = data.getString("DISCNT_CODE");
            String discnt_name = data.getString("DISCNT_NAME");
            String discnt_explain = data.getString("DISCNT_EXPLAIN");
            String enable_tag = data.getString("ENABLE_TAG");
            String define_months = data.getString("DEFINE_MONTHS");
            String months = data.getString("MONTHS");

            // DISCNT_CODE 100 yields "DISCNT_CODE100^^DISCNT_NAME" and
            // "DISCNT_CODE100^^DISCNT_EXPLAIN". A repeated code overwrites both entries with the
            // later row.
            rtn.put("DISCNT_CODE" + key + "^^" + "DISCNT_NAME", discnt_name);
            rtn.put("DISCNT_CODE" + key + "^^" + "DISCNT_EXPLAIN", discnt_explain);
        }
        return rtn;

    }

}
