/*
 * Loads all package rows from SYS_Static_GetAllPackageData. Each package's name and
 * PACKAGE_TYPE_CODE are stored as separate entries keyed by PACKAGE_ID.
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

public class PackageDataCache extends AbstractReadOnlyCache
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllPackageData", input);
        IDataset datas = output.getData();
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("PACKAGE_ID");
            String package_name = data.getString("PACKAGE_NAME");
            String package_type_code = data.getString("PACKAGE_TYPE_CODE");
            // For PACKAGE_ID P1 the entries are "PACKAGE_IDP1^^PACKAGE_NAME" and
            // "PACKAGE_IDP1^^PACKAGE_TYPE_CODE". Both share the same prefix, so one id serves both
            // lookups. A repeated id keeps only the last row's values.
            rtn.put("PACKAGE_ID" + key + "^^" + "PACKAGE_NAME", package_name);
            rtn.put("PACKAGE_ID" + key + "^^" + "PACKAGE_TYPE_CODE", package_type_code);
        }
        return rtn;

    }

}
