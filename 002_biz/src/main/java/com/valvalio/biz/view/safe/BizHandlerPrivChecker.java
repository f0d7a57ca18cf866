package com.valvalio.biz.view.safe;

import com.valvalio.biz.BizVisit;
import com.valvalio.biz.cache.safe.AjaxPrivCache;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;
import com.valvalio.common.config.SystemCfg;
import com.valvalio.privm.CheckPriv;
import com.valvalio.web.view.VisitManager;
import com.valvalio.web.view.safe.IPrivChecker;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handler权限验证：请求 handler?clazz=X&amp;method=Y 时，按 AjaxPrivCache 中 X@Y 配置的权限编码校验当前员工。
 * <p>
 * A method with no right configured passes; a configured one passes only when the logged-in staff
 * holds that function right (a request without a staff is refused). Checks are off with
 * {@code SystemCfg.isPagePrivCheck}, like the page checker; a cache that cannot be loaded lets the
 * call pass, any other failure refuses it.
 * </p>
 */
public class BizHandlerPrivChecker implements IPrivChecker {
    private static final Logger log = Logger.getLogger(BizHandlerPrivChecker.class);

    /**
     * @param pageName the handler class name (the framework passes it; the "clazz" parameter is the fallback)
     * @param parameterMap the request parameters, "method" names the handler method
     */
    public boolean check(String pageName, Map<String, String[]> parameterMap) {
        // Starts as a pass: every early return below lets the call through. Only a missing staff,
        // a missing right or a failure sets it false.
        boolean check = true;
        String staffId = null;
        String key = null;
        String rightCode = null;

        try {
            // 不需要权限校验
            if (!SystemCfg.isPagePrivCheck)
                return check;
            // Without parameters there is no method name to look up, so nothing is checked.
            if (parameterMap == null || parameterMap.size() == 0)
                return check;

            String className = pageName;
            if (className == null || "".equals(className))
                className = getParameter("clazz", parameterMap);
            String methodName = getParameter("method", parameterMap);
            if (className == null || "".equals(className.trim()) || methodName == null || "".equals(methodName))
                return check;
            // E.g. class a.b.FooHandler with method save gives "a.b.FooHandler@save". Only the
            // class name is trimmed, so the method must match the cache entry exactly.
            key = className.trim() + "@" + methodName;

            // 取Handler权限缓存
            IReadOnlyCache cache = null;
            // Caught on its own so that a cache load failure passes instead of reaching the outer
            // catch, which refuses.
            try {
                cache = CacheFactory.getReadOnlyCache(AjaxPrivCache.class);
            } catch (Exception ex) {
                log.error("加载Handler权限缓存异常", ex);
                cache = null;
            }
            if (null == cache) {
                return check;
            }

            rightCode = (String) cache.get(key);
            // 没有配置权限
            if (null == rightCode || rightCode.length() <= 0) {
                return check;
            }

            // A visit that is not a BizVisit throws ClassCastException here and the call is
            // refused.
            BizVisit visit = (BizVisit) VisitManager.getVisit();
            staffId = visit == null ? null : visit.getStaffId();
            if (null == staffId || staffId.length() <= 0) {
                check = false;
                return check;
            }

            // 验证权限
            check = CheckPriv.checkFuncPermission(staffId, rightCode);
        } catch (Exception ex) {
            log.error("Handler权限验证异常[key=" + key + "]", ex);
            check = false;
        } finally {
            // Refusals are always logged; passes are logged only when debug is on.
            if (log.isDebugEnabled() || false == check) {
                log.info(">>>Handler权限验证[key=" + key + "][staffid=" + staffId + "][rightcode=" + rightCode + "][result=" + check + "]");
            }
        }
        return check;
    }

    /**
     * First value of a repeated parameter; null when it is absent or has no values.
     */
    private static String getParameter(String key, Map<String, String[]> parameterMap) {
        String vals[] = parameterMap.get(key);

        if (vals != null && vals.length > 0) {
            return vals[0];
        }
        return null;
    }
}
