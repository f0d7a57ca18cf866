/*
 * Loads all rows from SYS_Static_GetAllPlatsvcData and maps "SERVICE_ID<id>^^SERVICE_NAME" to the
 * service name. Nothing else from a row is kept.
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

public class PlatsvcDataCache extends AbstractReadOnlyCache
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllPlatsvcData", input);
        IDataset datas = output.getData();
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("SERVICE_ID");
            String service_name = data.getString("SERVICE_NAME");
            // SERVICE_ID 9001 gives the key "SERVICE_ID9001^^SERVICE_NAME". The id goes directly
            // before "^^", so a null id yields "SERVICE_IDnull^^SERVICE_NAME". A repeated id keeps
            // the last name.
            rtn.put("SERVICE_ID" + key + "^^" + "SERVICE_NAME", service_name);
        }
        return rtn;

    }

}
