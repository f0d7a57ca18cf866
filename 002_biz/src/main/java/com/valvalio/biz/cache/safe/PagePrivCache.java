/*
 * Fetches page permission settings through SYS_LoadPagePrivs and stores the first two dataset
 * elements under the fixed keys PAGE_RIGHTS and PAGE_PARAM_RIGHTS.
 */
package com.valvalio.biz.cache.safe;

import com.valvalio.cache.localcache.AbstractReadOnlyCache;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.service.client.ServiceFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面权限配置部件
 *
 */
public class PagePrivCache extends AbstractReadOnlyCache {

    @Override
    public Map<String, Object> loadData() throws Exception {
        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_LoadPagePrivs", input);
        IDataset datas = output.getData();
        // Both keys need at least two elements. A null result or a single element leaves the map
        // empty rather than half filled, and elements after the second are ignored.
        if (datas != null && datas.size() > 1) {
            rtn.put("PAGE_RIGHTS", datas.get(0));
            rtn.put("PAGE_PARAM_RIGHTS", datas.get(1));
        }

        return rtn;
    }
}
