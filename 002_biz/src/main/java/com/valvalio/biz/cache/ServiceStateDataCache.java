/*
 * Caches service state names from SYS_Static_GetAllServiceStateData; loadData just delegates to
 * loadDataByKey. Each name is stored under two composite keys built from the service id and the
 * state code, one for each order, so the map holds two entries per row.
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

/**
 * 类描述: 服务状态名称缓存
 */

public class ServiceStateDataCache extends AbstractReadOnlyCache
{

    /**
     * 数据装载
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> loadData() throws Exception
    {
        return loadDataByKey();
    }

    /**
     * 装入服务状态数据，以服务编码和状态编码为key，值为状态名称
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> loadDataByKey() throws Exception
    {
        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllServiceStateData", input);
        IDataset datas = output.getData();
        int size = datas.size();

        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String key_1 = data.getString("SERVICE_ID");
            // A null id or code is appended as the text "null", so the row is still stored under
            // that literal key.
            String key_2 = data.getString("STATE_CODE");
            String state_name = data.getString("STATE_NAME");

            // 两种key顺序均可查到状态名称
            rtn.put(new StringBuilder().append("SERVICE_ID").append(key_1).append("^^").append("STATE_CODE").append(key_2).append("^^").append("STATE_NAME").toString(), state_name);

            // Service "1001" with state "A" gives "SERVICE_ID1001^^STATE_CODEA^^STATE_NAME" above
            // and "STATE_CODEA^^SERVICE_ID1001^^STATE_NAME" here. Both keys map to the same name.
            // A repeated pair keeps the last name under both keys.
            rtn.put(new StringBuilder().append("STATE_CODE").append(key_2).append("^^").append("SERVICE_ID").append(key_1).append("^^").append("STATE_NAME").toString(), state_name);
        }

        return rtn;
    }

}
