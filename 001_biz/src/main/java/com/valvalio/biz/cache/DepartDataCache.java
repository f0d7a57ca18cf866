/*
 * Loads all department rows from SYS_Static_GetAllDepartData. For each DEPART_ID it stores the
 * department name and its area code as two separate entries.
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

public class DepartDataCache extends AbstractReadOnlyCache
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllDepartData", input);
        IDataset datas = output.getData();
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("DEPART_ID");
            // Keys take the form "DEPART_ID<id>^^DEPART_NAME" and "DEPART_ID<id>^^AREA_CODE". For
            // id D9 the area code sits under "DEPART_IDD9^^AREA_CODE". A repeated id overwrites
            // both entries with the later row.
            rtn.put("DEPART_ID" + key + "^^" + "DEPART_NAME", data.getString("DEPART_NAME"));
            rtn.put("DEPART_ID" + key + "^^" + "AREA_CODE", data.getString("AREA_CODE"));
        }
        return rtn;

    }

}
