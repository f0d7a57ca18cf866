/*
 * Drives the flow-control hooks through real calls: a limit row is inserted, the read-only cache
 * holding that table is refreshed so the limit takes effect, and calls are repeated until one is
 * refused. refusedCall returns the 1-based number of the first refused attempt, or 0 if five
 * attempts pass. Each test deletes its row and refreshes the cache again in a finally block, so
 * later tests run under the original limits.
 */
package com.valvalio.biz.service.hooks;

import static com.valvalio.biz.ServiceCalls.input;
import static com.valvalio.biz.ServiceCalls.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.valvalio.biz.bcc.ConcurrentKeeper;
import com.valvalio.biz.bcc.ConcurrentOverFlowException;
import com.valvalio.biz.bcc.service.FlowCtrlCache;
import com.valvalio.biz.cache.BccCfgCache;
import com.valvalio.cache.localcache.AbstractReadOnlyCache;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.service.client.ServiceFactory;

/**
 * The hooks that global.properties installs (service.intercept, service.priv, service.bcc.intercept)
 * run on every call; the flow control refuses what is over its limits.
 */
public class ServiceHooksTest {

    /**
     * Calls of this service count against the flow limit; it returns one row when asked for a
     * known staff.
     */
    private static final String SERVICE = "SYS_Menu_GetAllStaffMenu";

    /**
     * Reloads the cached table so rows written by update are seen; without it the hooks keep the
     * limits loaded earlier.
     */
    private static void refresh(Class<?> cache) throws Exception {
        ((AbstractReadOnlyCache) CacheFactory.getReadOnlyCache(cache)).refresh();
    }

    private static boolean callFrom(String clientIp) throws Exception {
        DataInput input = input("TEST0001", "STAFF_ID", "TEST0002");
        // The hook reads the client address from this head entry; callFrom(null) puts null to test
        // a call with no address.
        input.getHead().put("X_FORWARDED_FOR", clientIp);
        try {
            return ServiceFactory.call(SERVICE, input).getData().size() == 1;
        } catch (Exception e) {
            // Any failure other than a flow-control refusal fails the test instead of counting as
            // a refusal.
            assertTrue(e.getMessage(), e.getMessage().contains("流量控制"));
            return false;
        }
    }

    /** Calls until one is refused; the count restarts each minute, so a third or later call is. */
    private static int refusedCall(Attempt call) throws Exception {
        // A result of 0, meaning no refusal in five attempts, fails the >= 3 checks below.
        for (int i = 1; i <= 5; i++) {
            if (!call.passes()) {
                return i;
            }
        }
        return 0;
    }

    private interface Attempt {
        boolean passes() throws Exception;
    }

    @Test
    public void aClientOverItsFlowLimitIsRefusedWhileOtherClientsPass() throws Exception {
        // Warn threshold 1 and hard threshold 2 for client LOCAL on this one service.
        update("insert into WD_BCC_FLOWCTRL (CLIENT_NAME, SERVICE_NAME, WARN_THRESHOLD, HARD_THRESHOLD, STATE)"
                + " values ('LOCAL', ?, 1, 2, 'U')", SERVICE);
        refresh(FlowCtrlCache.class);
        try {
            assertTrue(refusedCall(new Attempt() {
                public boolean passes() throws Exception {
                    return callFrom("127.0.0.1");
                }
            }) >= 3);
            // an address of no known client, and a call that names no address
            assertTrue(callFrom("127.0.0.2"));
            assertTrue(callFrom(null));
        } finally {
            update("delete from WD_BCC_FLOWCTRL where SERVICE_NAME = ?", SERVICE);
            refresh(FlowCtrlCache.class);
        }
    }

    @Test
    public void aProtectedSectionIsRefusedOverItsHardThreshold() throws Exception {
        // The same thresholds for a named section that ConcurrentKeeper.protect guards; the
        // expected refusal message opens with this REMARK.
        update("insert into WD_BCC_CFG (BCC_NAME, WARN_THRESHOLD, HARD_THRESHOLD, REMARK, STATE) values ('BCC_TEST', 1, 2, '测试流控', 'U')");
        refresh(BccCfgCache.class);
        try {
            // A one-element array lets the anonymous class hand the refusal message back to the
            // test.
            final String[] refusal = new String[1];
            assertTrue(refusedCall(new Attempt() {
                public boolean passes() throws Exception {
                    try {
                        ConcurrentKeeper.protect("BCC_TEST");
                        return true;
                    } catch (ConcurrentOverFlowException e) {
                        refusal[0] = e.getMessage();
                        return false;
                    }
                }
            }) >= 3);
            assertTrue(refusal[0], refusal[0].startsWith("测试流控[BCC_TEST]并发量已超过阀值"));
            // A section with no configuration row is not limited, so this call must not throw.
            ConcurrentKeeper.protect("BCC_UNKNOWN");
        } finally {
            update("delete from WD_BCC_CFG where BCC_NAME = 'BCC_TEST'");
            refresh(BccCfgCache.class);
        }
    }
}
