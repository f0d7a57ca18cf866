/*
 * Decides whether the current visit's staff member may call a named service. It looks up the
 * service's right code in the ServicePrivCache read-only cache and checks that code against the
 * staff's function permissions. A missing visit, an empty staff id or a service with no right code
 * lets the call through. Any exception denies it, and the outcome is logged at debug level
 * whichever branch returned.
 */
package com.valvalio.biz.service.safe;

import com.valvalio.biz.BizVisit;
import com.valvalio.biz.cache.safe.ServicePrivCache;
import com.valvalio.biz.service.BizService;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;
import com.valvalio.privm.CheckPriv;
import com.valvalio.service.invoker.priv.IServicePriv;

import org.apache.log4j.Logger;

public class BizServicePriv implements IServicePriv {

	private static final Logger log = Logger.getLogger(BizServicePriv.class);

	@Override
	public boolean check(String serviceName) {

		String staffid = null;
		String rightcode = null;
		boolean result = true;
		try {
			BizVisit visit = BizService.getVisit();
			if (null == visit)
				return result;

			staffid = visit.getStaffId();
			if (null == staffid || staffid.length() <= 0)
				return true;

			IReadOnlyCache cache;
			cache = CacheFactory.getReadOnlyCache(ServicePrivCache.class);
			rightcode = (String) cache.get(serviceName);
			if (null == rightcode || rightcode.length() <= 0)
				return result;

			result = CheckPriv.checkFuncPermission(staffid, rightcode);

		} catch (Exception e) {
			// Errors in the cache lookup or permission check deny the call, the opposite of the
			// permissive early returns above.
			result = false;
			log.error("Service权限验证异常[key=" + serviceName + "]", e);
		} finally {
			if (log.isDebugEnabled())
				log.debug(">>>Service权限验证[key=" + serviceName + "][staffid=" + staffid
						+ "][rightcode=" + rightcode + "][result=" + result
						+ "]");
		}

		return result;
	}

}
