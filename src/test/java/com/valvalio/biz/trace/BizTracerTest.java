/*
 * Captures the log4j logger com.wade.trace in memory and calls SYS_Security_GetStaffInfo twice.
 * The first call runs with biz.trace.enable off and must log nothing; the second runs with it on
 * and must log a service probe and a statement probe linked to it. The flag lives in TD_S_BIZENV
 * and is read through BizEnvCache, so each change is followed by a refresh. The finally block
 * restores the flag and removes the appender whatever the outcome.
 */
package com.valvalio.biz.trace;

import static com.valvalio.biz.ServiceCalls.call;
import static com.valvalio.biz.ServiceCalls.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.valvalio.biz.cache.BizEnvCache;
import com.valvalio.cache.localcache.CacheFactory;

/** L1: with biz.trace.enable on, BizServiceTracer and BizDAOTracer record a service call's probes. */
public class BizTracerTest {

    @Test
    public void serviceCallIsTracedWithItsStatementsOnlyWhenTracingIsOn() throws Exception {
        StringWriter trace = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), trace);
        Logger.getLogger("com.wade.trace").addAppender(appender);
        try {
            call("SYS_Security_GetStaffInfo", "TEST0001", "STAFF_ID", "TEST0001");
            // With tracing off, nothing at all reaches the trace logger.
            assertEquals("", trace.toString());

            update("UPDATE TD_S_BIZENV SET PARAM_VALUE = 'true' WHERE PARAM_NAME = 'biz.trace.enable'");
            CacheFactory.getReadOnlyCache(BizEnvCache.class).refresh();
            // Clearing what was written before the switch leaves only the second call's probes.
            trace.getBuffer().setLength(0);
            call("SYS_Security_GetStaffInfo", "TEST0001", "STAFF_ID", "TEST0001");

            String text = trace.toString();
            // Group 1 captures the service probe's id and group 2 its trace id; the probe has no
            // parent.
            Matcher service = Pattern.compile("probe kind=service id=(\\S+) parent=null trace=(\\S+) "
                    + "name=SYS_Security_GetStaffInfo cost=\\d+ms success=true main").matcher(text);
            assertTrue(text, service.find());
            // the statement that read the staff ran inside the service probe, in the same trace
            assertTrue(text, Pattern.compile("probe kind=dao id=\\S+ parent=" + service.group(1) + " trace="
                    + service.group(2) + " name=null cost=\\d+ms success=true dataSource=\\S+ connCost=\\d+ms sql=SELECT s.STAFF_ID")
                    .matcher(text).find());
        } finally {
            update("UPDATE TD_S_BIZENV SET PARAM_VALUE = 'false' WHERE PARAM_NAME = 'biz.trace.enable'");
            CacheFactory.getReadOnlyCache(BizEnvCache.class).refresh();
            Logger.getLogger("com.wade.trace").removeAppender(appender);
        }
    }
}
