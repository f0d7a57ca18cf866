/*
 * Loads all customer city rows from SYS_Static_GetAllCustCityData and maps
 * "CITY_CODE<code>^^CITY_NAME" to the city name. No other column is kept.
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

public class CustCityDataCache extends AbstractReadOnlyCache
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllCustCityData", input);
        IDataset datas = output.getData();
        for (int i = 0; i < datas.size(); i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("CITY_CODE");
            String city_name = data.getString("CITY_NAME");
            // CITY_CODE C7 gives the key "CITY_CODEC7^^CITY_NAME". The code is appended with no
            // separator, so callers must build keys exactly this way. A repeated code keeps the
            // last row's name.
            rtn.put("CITY_CODE" + key + "^^" + "CITY_NAME", city_name);
        }
        return rtn;

    }

}
