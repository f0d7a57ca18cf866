/*
 * Loads the permission code each Ajax endpoint requires. loadData calls SYS_LoadAjaxPrivs with an
 * empty input and maps CLASS_NAME + "@" + METHOD_NAME to the row's RIGHT_CODE string.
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
 * Ajax接口的权限控制缓存 存放Ajax请求接口的权限控制信息 缓存的key为接口ClassName@MethodName
 *
 */
public class AjaxPrivCache extends AbstractReadOnlyCache {

    @Override
    public Map<String, Object> loadData() throws Exception {
        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_LoadAjaxPrivs", input);
        IDataset datas = output.getData();

        int size = datas.size();
        for (int i = 0; i < size; i++) {
            IData data = datas.getData(i);
            String className = data.getString("CLASS_NAME");
            String methodName = data.getString("METHOD_NAME");
            String rightCode = data.getString("RIGHT_CODE");
            // Only the right code string is kept, not the whole row. A class with two methods
            // yields two entries, such as "Foo@save" and "Foo@load", and a repeated pair keeps the
            // last row's code.
            rtn.put(className + "@" + methodName, rightCode);
        }

        return rtn;
    }

}
