/*
 * Decides whether the current visitor may call a page listener. It looks up the right code for the
 * key "page@listener" in a read-only cache and checks it against the visitor's staff id. A missing
 * visit, staff id or right code each grants access.
 */
package com.valvalio.biz.view.safe;

import com.valvalio.biz.BizVisit;
import com.valvalio.biz.cache.safe.PagePrivCache;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;
import com.valvalio.privm.CheckPriv;
import com.valvalio.web.view.VisitManager;

import org.apache.log4j.Logger;
import org.apache.tapestry.listener.IPagePriv;

public class BizPagePriv implements IPagePriv {

    private static final Logger log = Logger.getLogger(BizPagePriv.class);

    @Override
    public boolean check(String pageName, String listenerName) {
		String staffid = null;
		String rightcode = null;
        // Starting as true makes every early return below allow access.
        boolean result = true;
        try {
                BizVisit visit = (BizVisit) VisitManager.getVisit();
                if (null == visit) {
					return result;
				}
                staffid = visit.getStaffId();
                if (null == staffid || staffid.length() <= 0) {
					return result;
				}
    			IReadOnlyCache cache = CacheFactory.getReadOnlyCache(PagePrivCache.class);
                // Page "Main" with listener "save" gives the cache key "Main@save".
                rightcode = (String) cache.get(pageName + "@" + listenerName);
                if (null == rightcode || rightcode.length() <= 0) {
					return result;
				}
                result = CheckPriv.checkFuncPermission(staffid, rightcode);
        }
        catch (Exception e) {
                // a failed lookup leaves the page denied
                result = false;
                log.error("页面权限验证异常[key=" + pageName + "@" + listenerName + "]", e);
        }
        finally {
                // The finally block logs on every path, including early returns, with whatever
                // staffid and rightcode had been set by then.
                if (log.isDebugEnabled()) {
                        log.debug(">>>页面权限验证[key=" + pageName + "@" + listenerName + "][staffid=" + staffid + "][rightcode="
                                        + rightcode + "][result=" + result + "]");
                }
        }
        return result;
    }

}
