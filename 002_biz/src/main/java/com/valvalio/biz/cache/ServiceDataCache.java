/*
 * Caches service names from SYS_Static_GetAllServiceData; loadData just delegates to
 * loadDataByKey. Each key wraps the service id in fixed markers, so a lookup must rebuild exactly
 * the same string.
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
 * 类描述: 服务名称缓存
 */

public class ServiceDataCache extends AbstractReadOnlyCache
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
     * 装入服务数据，以服务编码为key，值为服务名称
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> loadDataByKey() throws Exception
    {
        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllServiceData", input);
        IDataset datas = output.getData();
        int size = datas.size();

        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            String key = data.getString("SERVICE_ID");
            String service_name = data.getString("SERVICE_NAME");

            // SERVICE_ID "1001" gives the key "SERVICE_ID1001^^SERVICE_NAME". A null id gives
            // "SERVICE_IDnull^^SERVICE_NAME", and a repeated id keeps the last name.
            rtn.put(new StringBuilder().append("SERVICE_ID").append(key).append("^^").append("SERVICE_NAME").toString(), service_name);
        }

        return rtn;
    }
}
