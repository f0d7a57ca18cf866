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

import org.apache.log4j.Logger;

public class BizEnvCache extends AbstractReadOnlyCache
{
    private final static transient Logger log = Logger.getLogger(BizEnvCache.class);

    /**
     * 数据装载
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> loadData() throws Exception
    {

        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = null;

        // A failed service call is logged here and rethrown, so the load fails instead of yielding
        // an empty map.
        try
        {
            output = ServiceFactory.call("SYS_Static_GetBizEnvData", input);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            throw e;
        }

        IDataset datas = output.getData();
        int size = datas.size();

        for (int i = 0; i < size; i++)
        {
            IData data = datas.getData(i);
            // trim() throws NullPointerException on a null PARAM_NAME or PARAM_VALUE, so every row
            // needs both.
            String paramName = data.getString("PARAM_NAME").trim();
            String paramValue = data.getString("PARAM_VALUE").trim();
            // Only the first character counts, so "Str" acts as "S". An empty PARAM_TYPE throws
            // StringIndexOutOfBoundsException.
            char paramType = data.getString("PARAM_TYPE").charAt(0);

            if ('S' == paramType)
            {
                rtn.put(paramName, paramValue);
            }
            else if ('B' == paramType)
            {
                // parseBoolean gives true only for "true" in any case; other text such as "Y"
                // becomes false.
                rtn.put(paramName, Boolean.parseBoolean(paramValue));
            }
            else if ('I' == paramType)
            {
                rtn.put(paramName, Integer.parseInt(paramValue));
            }
            else if ('L' == paramType)
            {
                // split keeps inner empty strings but drops trailing ones: "a,,b," gives ["a", "",
                // "b"].
                rtn.put(paramName, paramValue.split(","));
            }
            else
            {
                log.error("未知的业务类型定义: PARAM_NAME:" + paramName + ", PARAM_TYPE:" + paramType);
            }

        }

        return rtn;
    }

}
