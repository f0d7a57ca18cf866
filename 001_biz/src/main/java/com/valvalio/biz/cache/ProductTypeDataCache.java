/*
 * Loads all product type rows from SYS_Static_GetAllProductTypeData. Each type's name and
 * PARENT_PTYPE_CODE are stored under "PRODUCT_TYPE_CODE<code>^^<field>" keys.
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

public class ProductTypeDataCache extends AbstractReadOnlyCache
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllProductTypeData", input);
        IDataset datas = output.getData();
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("PRODUCT_TYPE_CODE");
            String product_type_name = data.getString("PRODUCT_TYPE_NAME");
            String parent_ptype_code = data.getString("PARENT_PTYPE_CODE");

            rtn.put("PRODUCT_TYPE_CODE" + key + "^^" + "PRODUCT_TYPE_NAME", product_type_name);
            // The stored parent code has the same form as a type code. Type T2 with parent T1
            // stores "T1" here, and "PRODUCT_TYPE_CODET1^^PRODUCT_TYPE_NAME" is the key of the
            // parent's name. A repeated code overwrites both of its entries.
            rtn.put("PRODUCT_TYPE_CODE" + key + "^^" + "PARENT_PTYPE_CODE", parent_ptype_code);
        }
        return rtn;

    }

}
