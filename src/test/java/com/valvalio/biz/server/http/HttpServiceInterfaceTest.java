/*
 * Posts form bodies to the embedded HTTP service interface the way another system would, and
 * parses the answers with DataCompatibility. A body without X_TRANS_TYPE is read back as a map of
 * String[] values. One with X_TRANS_TYPE=HTTP is read as a list of rows. The tests cover ping, a
 * bulletin query checked against the database, unmapped and empty-mapped codes, a large answer,
 * and the translation of result codes by IN_MODE_CODE through TD_S_ERRITFCODE.
 */
package com.valvalio.biz.server.http;

import static com.valvalio.biz.ServiceCalls.queryValue;
import static com.valvalio.biz.ServiceCalls.update;
import static com.valvalio.biz.server.http.HttpServiceServer.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.service.util.DataCompatibility;

/** S13: another system posts to the HTTP service interface as a form would. */
public class HttpServiceInterfaceTest {

    /**
     * Counts the type-2 infos whose instances go to one staff (RECE_OBJ_TYPE 2); the query answer
     * must have exactly this many rows.
     */
    private static final String BULLETINS_OF_TEST0002 = "select count(*) from TF_F_INFO i, TF_F_INFO_INSTANCE n"
            + " where i.INFO_ID = n.INFO_ID and i.INFO_TYPE = '2' and n.RECE_OBJ_TYPE = '2' and n.RECE_OBJ = ?";

    @Test
    public void anotherSystemPingsQueriesBulletinsAndIsToldOfAnUnmappedCode() throws Exception {
        // Without X_TRANS_TYPE the answer parses as a single map whose values are String[], hence
        // the array asserts.
        IData ping = DataCompatibility.createDataMap(post("X_TRANS_CODE=CRMPING"));
        assertArrayEquals(new String[] { "0" }, (String[]) ping.get("X_RESULTCODE"));
        assertArrayEquals(new String[] { "OK" }, (String[]) ping.get("X_RESULTINFO"));

        // With X_TRANS_TYPE=HTTP the answer is one row per record. The result code and the record
        // count ride on the first row.
        IDataset rows = DataCompatibility.createDatasetList(post("X_TRANS_CODE=ITF_SYS_QueryBulletins&X_TRANS_TYPE=HTTP"
                + "&TRADE_STAFF_ID=TEST0002&ROUTE_EPARCHY_CODE=0732&RECE_OBJ=TEST0002"));
        String count = queryValue(BULLETINS_OF_TEST0002, "TEST0002");
        assertEquals(Integer.parseInt(count), rows.size());
        assertEquals("0", rows.getData(0).getString("X_RESULTCODE"));
        assertEquals(count, rows.getData(0).getString("X_RECORDNUM"));
        assertEquals(queryValue("select max(INFO_TOPIC) from TF_F_INFO where INFO_ID = ?", rows.getData(0).getString("INFO_ID")),
                rows.getData(0).getString("INFO_TOPIC"));

        // An unmapped code is answered with -1, a text naming the code, and X_RECORDNUM 0.
        IData error = DataCompatibility.createDataMap(post("X_TRANS_CODE=ITF_NO_SUCH_CODE"));
        assertArrayEquals(new String[] { "-1" }, (String[]) error.get("X_RESULTCODE"));
        assertArrayEquals(new String[] { "接口调用错误：取得X_TRANS_CODE ITF_NO_SUCH_CODE 不存在" }, (String[]) error.get("X_RESULTINFO"));
        assertEquals("0", error.getString("X_RECORDNUM"));
    }

    @Test
    public void bigBufferIsAnsweredAndAnEmptyMappingIsAnInterfaceError() throws Exception {
        // CRMBIGBUF answers with an 8000-character X_RESULTINFO, which checks that a large answer
        // arrives whole.
        IData big = DataCompatibility.createDatasetList(post("X_TRANS_CODE=CRMBIGBUF&X_TRANS_TYPE=HTTP")).getData(0);
        assertEquals("0", big.getString("X_RESULTCODE"));
        assertEquals(8000, big.getString("X_RESULTINFO").length());

        // Setting the mapping of a code to the empty string makes it answer like a code that does
        // not exist.
        HttpToSvcCfg.setProperty(null, "ITF_SYS_Unassigned", "");
        IData error = DataCompatibility.createDatasetList(post("X_TRANS_CODE=ITF_SYS_Unassigned&X_TRANS_TYPE=HTTP")).getData(0);
        assertEquals("接口调用错误：取得X_TRANS_CODE ITF_SYS_Unassigned 不存在", error.getString("X_RESULTINFO"));
    }

    /** Result codes are translated through TD_S_ERRITFCODE for the caller's IN_MODE_CODE (SUBSYS_CODE = setting name). */
    @Test
    public void resultCodesAreTranslatedForTheCallersInMode() throws Exception {
        // For mode 0 the code comes from the TD_S_ERRITFCODE row of SUBSYS_CODE 'sys' for app code
        // 0, so the expected value is read from the table.
        IData ok = DataCompatibility.createDatasetList(post("X_TRANS_CODE=CRMPING&X_TRANS_TYPE=HTTP&IN_MODE_CODE=0")).getData(0);
        assertEquals(queryValue("select ITF_RSCODE from TD_S_ERRITFCODE where SUBSYS_CODE = 'sys' and IN_MODE_CODE = '0' and APP_RSCODE = '0'"),
                ok.getString("X_RESULTCODE"));
        assertEquals("成功", ok.getString("X_RESULTINFO"));

        // the first-level BOSS modes answer in X_RSPCODE / X_RSPTYPE / X_RSPDESC
        IData boss = DataCompatibility.createDatasetList(post("X_TRANS_CODE=ITF_NO_SUCH_CODE&X_TRANS_TYPE=HTTP&IN_MODE_CODE=6")).getData(0);
        assertEquals("2998", boss.getString("X_RSPCODE"));
        assertEquals("2", boss.getString("X_RSPTYPE"));
        assertEquals("系统处理失败", boss.getString("X_RSPDESC"));

        // a composite translation answers its BOSS code, result code and answer type
        update("insert into TD_S_ERRITFCODE (APP_RSCODE, SUBSYS_CODE, IN_MODE_CODE, ITF_RSCODE, APP_RSINFO) values ('-1', 'sys', 'N', '3A01:-1:9', '失败')");
        try {
            IData composite = DataCompatibility.createDatasetList(post("X_TRANS_CODE=ITF_NO_SUCH_CODE&X_TRANS_TYPE=HTTP&IN_MODE_CODE=N")).getData(0);
            assertEquals("3A01", composite.getString("X_RSPCODE"));
            assertEquals("-1", composite.getString("X_RESULTCODE"));
            assertEquals("9", composite.getString("X_RSPTYPE"));
        } finally {
            update("delete from TD_S_ERRITFCODE where IN_MODE_CODE = 'N'");
        }

        // a mode without rows keeps the service's own code and text
        IData plain = DataCompatibility.createDatasetList(post("X_TRANS_CODE=ITF_NO_SUCH_CODE&X_TRANS_TYPE=HTTP&IN_MODE_CODE=1")).getData(0);
        assertEquals("-1", plain.getString("X_RESULTCODE"));
        assertEquals("接口调用错误：取得X_TRANS_CODE ITF_NO_SUCH_CODE 不存在", plain.getString("X_RESULTINFO"));
    }
}
