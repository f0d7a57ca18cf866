/*
 * Loads the right code guarding each service. loadData calls SYS_LoadServicePrivs with an empty
 * input and maps every row's SERVICE_NAME to its RIGHT_CODE string.
 */
package com.valvalio.biz.cache.safe;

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
 * 服务权限配置部件
 *
 */
public class ServicePrivCache extends AbstractReadOnlyCache {

    @Override
    public Map<String, Object> loadData() throws Exception {
        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_LoadServicePrivs", input);
        IDataset datas = output.getData();

        int size = datas.size();
        for (int i = 0; i < size; i++) {
            IData data = datas.getData(i);
            String serviceName = data.getString("SERVICE_NAME");
            String rightCode = data.getString("RIGHT_CODE");
            // A service listed twice keeps the right code of the last row read. A null
            // SERVICE_NAME becomes a null key, which HashMap accepts.
            rtn.put(serviceName, rightCode);
        }

        return rtn;
    }
}
