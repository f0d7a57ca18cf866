/*
 * Loads all product rows from SYS_Static_GetAllProductData and stores four fields per product:
 * name, BRAND_CODE, PRODUCT_MODE and NET_TYPE_CODE. Each field has its own key
 * "PRODUCT_ID<id>^^<field>".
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

public class ProductDataCache extends AbstractReadOnlyCache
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllProductData", input);
        IDataset datas = output.getData();
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("PRODUCT_ID");
            String product_name = data.getString("PRODUCT_NAME");
            String brand_code = data.getString("BRAND_CODE");
            String product_mode = data.getString("PRODUCT_MODE");
            String net_type_code = data.getString("NET_TYPE_CODE");
            // For PRODUCT_ID 7 the brand code is stored under "PRODUCT_ID7^^BRAND_CODE". That
            // stored code, placed into "BRAND_CODE<code>^^BRAND", forms the key that
            // BrandDataCache builds. A repeated id overwrites all four entries.
            rtn.put("PRODUCT_ID" + key + "^^" + "PRODUCT_NAME", product_name);
            rtn.put("PRODUCT_ID" + key + "^^" + "BRAND_CODE", brand_code);
            rtn.put("PRODUCT_ID" + key + "^^" + "PRODUCT_MODE", product_mode);
            rtn.put("PRODUCT_ID" + key + "^^" + "NET_TYPE_CODE", net_type_code);
        }
        return rtn;

    }

}
