/*
 * Loads all bank rows and stores each bank's name and superior bank code twice. One copy is keyed
 * with EPARCHY_CODE first and the other with BANK_CODE first, so a lookup can start from either
 * code. BANK_CODE 01 with EPARCHY_CODE 10 gives "EPARCHY_CODE10^^BANK_CODE01^^BANK" and
 * "BANK_CODE01^^EPARCHY_CODE10^^BANK".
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

public class BankDataCache extends AbstractReadOnlyCache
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
        IDataOutput output = ServiceFactory.call("SYS_Static_GetAllBankData", input);
        IDataset datas = output.getData();
        // Each row adds four entries, and a repeated bank and eparchy pair overwrites the earlier
        // values.
        for (int i = 0; i < datas.size(); i++)
        {
            IData data = datas.getData(i);
            String key_1 = data.getString("BANK_CODE");
            String key_2 = data.getString("EPARCHY_CODE");
            String super_bank_code = data.getString("SUPER_BANK_CODE");
            String bank_name = data.getString("BANK");
            rtn.put("EPARCHY_CODE" + key_2 + "^^" + "BANK_CODE" + key_1 + "^^" + "BANK", bank_name);
            rtn.put("EPARCHY_CODE" + key_2 + "^^" + "BANK_CODE" + key_1 + "^^" + "SUPER_BANK_CODE", super_bank_code);

            // These two keys hold the same values as the pair above, with the two codes in reverse
            // order.
            rtn.put("BANK_CODE" + key_1 + "^^" + "EPARCHY_CODE" + key_2 + "^^" + "BANK", bank_name);
            rtn.put("BANK_CODE" + key_1 + "^^" + "EPARCHY_CODE" + key_2 + "^^" + "SUPER_BANK_CODE", super_bank_code);

        }
        return rtn;

    }

}
