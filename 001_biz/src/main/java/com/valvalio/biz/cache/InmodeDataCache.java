/*
 * Loads all rows from SYS_Static_GetAllInmodeData and stores each IN_MODE value twice. The two
 * keys hold IN_MODE_CODE and EPARCHY_CODE in both orders, so a lookup may begin with either code.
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

public class InmodeDataCache extends AbstractReadOnlyCache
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllInmodeData", input);
        IDataset datas = output.getData();
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String key_1 = data.getString("IN_MODE_CODE");
            String key_2 = data.getString("EPARCHY_CODE");
            String in_mode = data.getString("IN_MODE");
            // IN_MODE_CODE 1 with EPARCHY_CODE 20 gives "IN_MODE_CODE1^^EPARCHY_CODE20^^IN_MODE"
            // and "EPARCHY_CODE20^^IN_MODE_CODE1^^IN_MODE", both holding the same value. A
            // repeated pair overwrites both.
            rtn.put("IN_MODE_CODE" + key_1 + "^^" + "EPARCHY_CODE" + key_2 + "^^" + "IN_MODE", in_mode);
            rtn.put("EPARCHY_CODE" + key_2 + "^^" + "IN_MODE_CODE" + key_1 + "^^" + "IN_MODE", in_mode);
        }
        return rtn;

    }

}
