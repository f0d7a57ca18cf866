/*
 * Loads all brand rows from SYS_Static_GetAllBrandData and maps "BRAND_CODE<code>^^BRAND" to the
 * brand name. The key uses the same "^^" layout as the other static data caches in this package.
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

public class BrandDataCache extends AbstractReadOnlyCache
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllBrandData", input);
        IDataset datas = output.getData();
        for (int i = 0; i < datas.size(); i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("BRAND_CODE");
            String brand_name = data.getString("BRAND");
            // BRAND_CODE G1 produces the key "BRAND_CODEG1^^BRAND". A repeated brand code keeps
            // the last row's name. A null code is joined in as the text "null".
            rtn.put("BRAND_CODE" + key + "^^" + "BRAND", brand_name);
        }
        return rtn;

    }

}
