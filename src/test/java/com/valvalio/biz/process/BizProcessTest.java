/*
 * Runs the example area SMS batch process in-process, the way BaseProcess.main would run it, and
 * checks the SMS table: only the active staff of area 0732 get the text.
 */
package com.valvalio.biz.process;

import static com.valvalio.biz.ServiceCalls.queryValue;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;

public class BizProcessTest {

    @Test
    public void theExampleProcessTextsTheActiveStaffOfAnArea() throws Exception {
        IData params = new DataMap();
        params.put("STAFF_ID", "TEST0001");
        params.put("AREA_CODE", "0732");
        params.put("CONTENT", "批处理通知：今晚系统维护");
        // what BaseProcess.main does with "AreaSmsNoticeProcess STAFF_ID=TEST0001 AREA_CODE=0732 CONTENT=..."
        AreaSmsNoticeProcess process = new AreaSmsNoticeProcess();
        process.setGroup("");
        // STAFF_ID is the visit of the run; AREA_CODE and CONTENT are its input.
        process.execute(params);

        // TEST0002 of area 0732 gets it; TEST0004 has left the company
        assertEquals("13800000002", queryValue("select listagg(RECV_OBJECT, ',') within group (order by RECV_OBJECT)"
                + " from TI_O_SMS where NOTICE_CONTENT = ?", "批处理通知：今晚系统维护"));
    }
}
