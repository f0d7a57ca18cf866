/*
 * Checks, in one test against the test database, several things: static code lookups through
 * StaticUtil and the SYS_Static services, environment values through BizEnv, and the system date
 * through TimeUtil and SYS_Static_GetSysTime.
 */
package com.valvalio.biz.service.staticparam;

import static com.valvalio.biz.ServiceCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.valvalio.biz.BizEnv;
import com.valvalio.biz.util.StaticUtil;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;

public class StaticParamServiceTest {

    @Test
    public void staticValuesListsEnvironmentAndTimeComeFromTheTables() throws Exception {
        assertEquals("女", StaticUtil.getStaticValue("SEX", "F"));
        // An unknown code gives null rather than an exception, and the SEX type holds exactly two
        // entries.
        assertNull(StaticUtil.getStaticValue("SEX", "X"));
        IDataset sexes = StaticUtil.getStaticList("SEX");
        assertEquals(2, sexes.size());

        // The service answers with one record holding a map per code, each with its row's fields
        // such as DATA_NAME.
        IData byId = call("SYS_Static_GetStaticData", "TEST0001", "TYPE_ID", "SEX").getData().first();
        assertEquals("男", byId.getData("M").getString("DATA_NAME"));

        IDataset areas = call("SYS_Static_GetAllAareData", "TEST0001").getData();
        assertTrue(areas.size() >= 3);

        assertEquals(1000, BizEnv.getEnvInt("ccd.maxsize"));
        assertEquals(false, BizEnv.getEnvBoolean("biz.trace.enable"));

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, TimeUtil.getSysDate());
        // The service's time starts with the yyyy-MM-dd date, so only that prefix is compared.
        assertTrue(call("SYS_Static_GetSysTime", "TEST0001").getData().get(0).toString().startsWith(today));
    }
}
