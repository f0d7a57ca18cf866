/*
 * Calls SYS_Jlcu_CallService with a service name in X_TRANS_CODE and checks the first row that
 * comes back. On success the rows of that service carry X_RESULTCODE 0 and X_RESULTINFO ok; on
 * failure the row carries -1 and the error text.
 */
package com.valvalio.biz.service.jlcu;

import static com.valvalio.biz.ServiceCalls.call;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valvalio.common.data.IData;

/** SYS_Jlcu_CallService runs the LCU that X_TRANS_CODE names (the engine stand-in runs the service of that name). */
public class JlcuServiceTest {

    @Test
    public void theNamedLcuRunsAndItsRowsComeBackMarkedOk() throws Exception {
        IData row = call("SYS_Jlcu_CallService", "TEST0001", "X_TRANS_CODE", "SYS_Menu_QueryMenuRightCodeById",
                "MENU_ID", "1001").getData().first();
        assertEquals("SYS_BULLETIN", row.getString("RIGHT_CODE"));
        assertEquals("0", row.getString("X_RESULTCODE"));
        assertEquals("ok", row.getString("X_RESULTINFO"));
    }

    @Test
    public void aFailedLcuAnswersWithItsErrorText() throws Exception {
        // Called without LOGIN_LOG_ID so that it fails; the failure comes back as a data row, not
        // as an exception.
        IData row = call("SYS_Jlcu_CallService", "TEST0001", "X_TRANS_CODE", "SYS_Security_UpdateStaffLog")
                .getData().first();
        assertEquals("-1", row.getString("X_RESULTCODE"));
        assertEquals("updateStaffLog-> LOGIN_LOG_ID 不能为空", row.getString("X_RESULTINFO"));
    }
}
