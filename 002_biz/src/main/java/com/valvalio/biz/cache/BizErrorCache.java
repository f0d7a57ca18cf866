/*
 * Caches business error definitions from SYS_Static_GetBizErrorData, keyed by ERROR_CODE with the
 * whole row as the value. Null rows are skipped, and so are rows whose code is null or only
 * whitespace.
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

public class BizErrorCache extends AbstractReadOnlyCache
{

    /**
     * 数据装载
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> loadData() throws Exception
    {
        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_Static_GetBizErrorData", input);
        IDataset datas = output.getData();
        int size = datas.size();

        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            if (null != data)
            {
                String errorCode = data.getString("ERROR_CODE");
                if (errorCode != null && !"".equals(errorCode.trim()))
                {
                    // The code is stored untrimmed, so " E01" and "E01" are different keys. A
                    // repeated code keeps the last row.
                    rtn.put(errorCode, data);
                }
            }
        }

        return rtn;
    }
}
