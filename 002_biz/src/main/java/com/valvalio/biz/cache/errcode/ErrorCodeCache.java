/*
 * Builds a read-only lookup of error code records. loadData calls the SYS_Code_GetAllErrorCode
 * service with an empty input and keys each returned row by its APP_RSCODE, an underscore, then
 * its IN_MODE_CODE. The whole row is stored as the value.
 */
package com.valvalio.biz.cache.errcode;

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
 * エラーコードを保存する。キーは APP_RSCODE + "_" + IN_MODE_CODE
 *
 */
public class ErrorCodeCache extends AbstractReadOnlyCache {

    @Override
    public Map<String, Object> loadData() throws Exception {
        Map<String, Object> rtn = new HashMap<String, Object>();
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_Code_GetAllErrorCode", input);
        IDataset datas = output.getData();

        int size = datas.size();
        for (int i = 0; i < size; i++) {
            IData data = datas.getData(i);
            String appCode = data.getString("APP_RSCODE");
            String inModeCode = data.getString("IN_MODE_CODE");
            // Rows sharing both codes collide, and the later row replaces the earlier one. A null
            // code becomes the text "null" in the key, so APP_RSCODE 100 with no mode gives
            // "100_null".
            rtn.put(appCode + "_" + inModeCode, data);
        }

        return rtn;
    }
}
