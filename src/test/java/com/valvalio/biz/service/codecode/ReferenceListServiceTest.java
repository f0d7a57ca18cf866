/*
 * Calls each reference-list service as staff TEST0001 and compares its row count with a direct
 * count of the table behind it, then reads one entry of the page-rights map.
 */
package com.valvalio.biz.service.codecode;

import static com.valvalio.biz.ServiceCalls.call;
import static com.valvalio.biz.ServiceCalls.queryValue;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.valvalio.common.data.IDataset;

public class ReferenceListServiceTest {

    private static int count(String table) throws Exception {
        // The SQL is built by concatenation, so table must be a fixed table name; queryValue
        // returns the single count as text, hence parseInt.
        return Integer.parseInt(queryValue("select count(*) from " + table));
    }

    @Test
    public void referenceListsReturnTheRowsOfTheirTables() throws Exception {
        IDataset codeCode = call("SYS_CrmCodeCode_GetList", "TEST0001").getData();
        assertEquals(count("CODE_CODE"), codeCode.size());
        assertEquals(count("CODE_CODE"), call("SYS_ActCodeCode_GetList", "TEST0001").getData().size());
        // Compared as strings because queryValue returns text; only rows in state U are expected
        // in the list.
        assertEquals(queryValue("select count(*) from CACHE_TABLES where STATE = 'U'"),
                String.valueOf(call("SYS_CrmCacheTables_GetList", "TEST0001").getData().size()));
        assertEquals(count("TD_S_ERRITFCODE"), call("SYS_Code_GetAllErrorCode", "TEST0001").getData().size());
        assertEquals(queryValue("select count(*) from TD_S_BIZERR where STATE = 'U'"),
                String.valueOf(call("SYS_Static_GetBizErrorData", "TEST0001").getData().size()));
        // The single row is a map from page name to the set of rights that page needs.
        Map<?, ?> pageRights = (Map<?, ?>) call("SYS_LoadPagePrivs", "TEST0001").getData().get(0);
        assertEquals(Collections.singleton("BULLETIN_EDIT"), pageRights.get("info.BulletinEdit"));
    }
}
