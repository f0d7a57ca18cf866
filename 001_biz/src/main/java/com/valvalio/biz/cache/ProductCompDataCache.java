/*
 * Loads all rows from SYS_Static_GetAllProductCompData and maps
 * "PRODUCT_ID<id>^^RELATION_TYPE_CODE" to each row's relation type code.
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

public class ProductCompDataCache extends AbstractReadOnlyCache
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllProductCompData", input);
        IDataset datas = output.getData();
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("PRODUCT_ID");
            String relation_type_code = data.getString("RELATION_TYPE_CODE");
            // Only one value is kept per product id. When several rows share a PRODUCT_ID, only
            // the last row's RELATION_TYPE_CODE survives. For id 7 the key is
            // "PRODUCT_ID7^^RELATION_TYPE_CODE". This key has the same prefix as the ones
            // ProductDataCache builds, but each cache returns its own new map.
            rtn.put("PRODUCT_ID" + key + "^^" + "RELATION_TYPE_CODE", relation_type_code);
        }
        return rtn;

    }

}
