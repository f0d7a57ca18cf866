/*
 * Checks the route RouteByStaffId picks for a visit built from a call head, and BizSessionCache,
 * whose attributes live in the shared static cache keyed by session id rather than in the wrapper
 * object. Two wrappers built with the same id therefore read and change the same attributes.
 */
package com.valvalio.biz.service.hooks;

import static com.valvalio.biz.ServiceCalls.input;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.valvalio.biz.BizSessionCache;
import com.valvalio.biz.service.BizRoute;
import com.valvalio.biz.service.route.impl.RouteByStaffId;
import com.valvalio.biz.util.Utility;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;

public class RouteAndSessionCacheTest {

    @Test
    public void routeByStaffIdRoutesToTheEparchyTheStaffLoggedInTo() throws Exception {
        // the head of a service call by TEST0002 of eparchy 0732, logged in to 0731
        IData head = input("TEST0002").getHead();
        // The route is expected to follow this login value, not the eparchy the staff belongs to.
        head.put("LOGIN_EPARCHY_CODE", "0731");
        assertEquals("0731", BizRoute.getCustomRoute(RouteByStaffId.class, Utility.createVisitByHead(head, "sys"), new DataMap()));
    }

    @Test
    public void sessionAttributesAreKeptPerSessionUntilInvalidated() throws Exception {
        BizSessionCache first = new BizSessionCache("SESSION-A");
        first.setAttribute("MENU_ID", "1001");
        // a new wrapper of the same session sees its attributes; another session does not
        BizSessionCache again = new BizSessionCache("SESSION-A");
        assertEquals("1001", again.getAttribute("MENU_ID"));
        assertNull(new BizSessionCache("SESSION-B").getAttribute("MENU_ID"));

        // removeAttribute returns the value it removed, and removing through one wrapper removes
        // it for every wrapper of that session.
        assertEquals("1001", again.removeAttribute("MENU_ID"));
        assertNull(first.getAttribute("MENU_ID"));
        // invalidate drops the session's whole entry from the static cache, not only its
        // attributes.
        first.invalidate();
        assertFalse(BizSessionCache.cache.keyExists("SESSION-A"));
    }
}
