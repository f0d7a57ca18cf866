/*
 * Loads all pay mode rows from SYS_Static_GetAllPayModeData and maps
 * "PAY_MODE_CODE<code>^^PAY_MODE" to the PAY_MODE text. The service is called with an empty input,
 * and every row it returns is cached.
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

public class PayModeDataCache extends AbstractReadOnlyCache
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllPayModeData", input);
        IDataset datas = output.getData();
        int size = datas.size();
        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("PAY_MODE_CODE");
            String pay_mode = data.getString("PAY_MODE");
            // PAY_MODE_CODE 0 gives the key "PAY_MODE_CODE0^^PAY_MODE". A repeated code keeps the
            // last row's value.
            rtn.put("PAY_MODE_CODE" + key + "^^" + "PAY_MODE", pay_mode);
        }
        return rtn;

    }

}
