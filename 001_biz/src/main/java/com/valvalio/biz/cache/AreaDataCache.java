/*
 * Loads all area rows and stores two kinds of entry. Each area's name and parent code go under
 * "AREA_CODE<code>^^<field>". Lists of rows grouped by parent go under
 * "TD_M_AREAPARENT_AREA_CODE^^<parent>". Grouping works on runs of equal parent codes, so rows
 * must arrive sorted by PARENT_AREA_CODE. A parent that appears in two separate runs keeps only
 * the later run's list.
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

public class AreaDataCache extends AbstractReadOnlyCache
{

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> loadData() throws Exception
    {
        return loadTableByAreaCode();

    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> loadTableByAreaCode() throws Exception
    {

        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllAareData", input);
        IDataset datas = output.getData();
        String preKey = null;
        IDataset value = new DatasetList();
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String area_code = data.getString("AREA_CODE");
            String parent_area_code = data.getString("PARENT_AREA_CODE");
            rtn.put("AREA_CODE" + area_code + "^^" + "AREA_NAME", data.getString("AREA_NAME"));
            rtn.put("AREA_CODE" + area_code + "^^" + "PARENT_AREA_CODE", data.getString("PARENT_AREA_CODE"));
            if (0 == i)
            {
                value.add(data);
            }
            else
            {
                // A change of parent closes the previous run. For example, parents A, A, B store
                // [row0, row1] under A at this point and start a new list for row2.
                if (!preKey.equals(parent_area_code))
                {
                    rtn.put("TD_M_AREAPARENT_AREA_CODE" + "^^" + preKey, value);
                    value = new DatasetList();
                }
                value.add(data);
            }
            preKey = parent_area_code;
        }
        // The last run is never closed inside the loop, so it is stored here. This check stops an
        // empty result from storing an empty list under a "null" parent key.
        if (datas.size() > 0)
        {
            rtn.put("TD_M_AREAPARENT_AREA_CODE" + "^^" + preKey, value);
        }
        return rtn;

    }

}
