/*
 * Walks one import/export task log through its life: an id is drawn, a log is created with it,
 * updated and read back, and the task named by its TASK_ID is read. A second create without LOG_ID
 * checks that the service draws the id itself and stores the log under it.
 */
package com.valvalio.biz.service.impext;

import static com.valvalio.biz.ServiceCalls.call;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valvalio.common.data.IData;

/** The import/export log services as BizImpExpAction calls them. */
public class ImpExpServiceTest {

    @Test
    public void aTaskLogIsCreatedUpdatedAndRead() throws Exception {
        // The id comes back as the only element of the data, not inside a row.
        String logId = (String) call("SYS_ImpExp_CreateId", "TEST0001").getData().get(0);
        assertEquals(logId, call("SYS_ImpExp_CreateLog", "TEST0001", "LOG_ID", logId, "TASK_ID", "1301", "LOG_PROG", "10",
                "LOG_STATUS", "ok", "ERROR_INFO", "任务已成功登记").getData().get(0));
        // The update answers with a single element whose text is true.
        assertEquals("true", call("SYS_ImpExp_UpdateLog", "TEST0001", "LOG_ID", logId, "LOG_PROG", "100",
                "TASK_LOG_ID", "T1").getData().get(0).toString());

        IData log = call("SYS_ImpExp_QueryLog", "TEST0001", "LOG_ID", logId).getData().getData(0);
        // The update replaced LOG_PROG 10 with 100 and left ERROR_INFO and the creating staff as
        // stored at creation.
        assertEquals("100", log.getString("LOG_PROG"));
        assertEquals("任务已成功登记", log.getString("ERROR_INFO"));
        assertEquals("TEST0001", log.getString("CREATE_STAFF_ID"));

        IData task = call("SYS_ImpExp_QueryTask", "TEST0001", "TASK_ID", log.getString("TASK_ID")).getData().getData(0);
        assertEquals("com.valvalio.biz.flushcache.LocalCacheRefreshTask", task.getString("CLASS_NAME"));

        // without a LOG_ID the log is stored under the id it returns
        String madeId = (String) call("SYS_ImpExp_CreateLog", "TEST0001", "TASK_ID", "1301", "LOG_PROG", "10").getData().get(0);
        assertEquals("10", call("SYS_ImpExp_QueryLog", "TEST0001", "LOG_ID", madeId).getData().getData(0).getString("LOG_PROG"));
    }
}
