/*
 * Decides whether the current staff member may open a page. It looks up the rights the page
 * requires in a read-only page-privilege cache and asks CheckPriv whether the staff member holds
 * any of them. A rule tied to request parameters is tried first, then the page-wide rule. Pages
 * with no rule pass, and so do requests lacking a page name, parameters, visit or staff id, or
 * made while the global switch is off. A missing cache or any exception denies.
 */
package com.valvalio.biz.view.safe;

import com.valvalio.biz.BizVisit;
import com.valvalio.biz.cache.safe.PagePrivCache;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;
import com.valvalio.common.config.SystemCfg;
import com.valvalio.privm.CheckPriv;
import com.valvalio.web.view.VisitManager;
import com.valvalio.web.view.safe.IPrivChecker;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BizPagePrivChecker implements IPrivChecker {
    private static final Logger log = Logger.getLogger(BizPagePrivChecker.class);

    public boolean check(String pageName, Map<String, String[]> parameterMap) {
        boolean check = true;
        String staffId = null;
        Set<String> rightSet = null;
        // 页面权限中，一个页面对应多个权限。 权限间是逗号隔开。
        String rightCodes = null;

        try {
            // Each early return below yields true, meaning no check is made; the finally block
            // still runs and may log it.
            if (pageName == null || "".equals(pageName))
                return check;
            if (parameterMap == null || parameterMap.size() == 0)
                return check;

            BizVisit visit = (BizVisit) VisitManager.getVisit();
            if (null == visit) {
                return check;
            }
            staffId = visit.getStaffId();
            if (null == staffId || staffId.length() <= 0)
                return check;

            // 不需要权限校验
            if (!SystemCfg.isPagePrivCheck)
                return check;

            // 取页面权限缓存
            IReadOnlyCache cache = null;
            try {
                cache = CacheFactory.getReadOnlyCache(PagePrivCache.class);
            } catch (Exception ex) {
                log.error("加载页面权限缓存异常", ex);
                cache = null;
            }
            // If the cache cannot be loaded, access is denied instead of the page passing
            // unchecked.
            if (null == cache) {
                check = false;
                return check;
            }

            // pageParamRights
            Map<String, Map<Map<String, String>, Set<String>>> pageParamRights = (Map) cache.get("PAGE_PARAM_RIGHTS");
            // pageRights
            Map<String, Set<String>> pageRights = (Map) cache.get("PAGE_RIGHTS");

            if (pageParamRights != null) {
                Map<Map<String, String>, Set<String>> rights = pageParamRights.get(pageName);

                if (rights != null) {
                    // The first rule whose keys are all present in the request with equal first
                    // values wins. For example, rule {mode=1} matches mode=[1,2] but not
                    // mode=[2,1]. When several rules match, the map's iteration order picks the
                    // winner.
                    for (Map<String, String> modParams : rights.keySet()) {
                        boolean paramsMatch = true;
                        for (String key : modParams.keySet()) {
                            if (!parameterMap.containsKey(key) || !modParams.get(key).equals(getParameter(key, parameterMap))) {
                                paramsMatch = false;
                            }
                        }
                        if (paramsMatch) {
                            rightSet = rights.get(modParams);
                            break;
                        }
                    }
                }
            }

            // The page-wide rights apply only when no parameter rule matched or the matched rule
            // mapped to null.
            if (null == rightSet && null != pageRights)
                rightSet = pageRights.get(pageName);

            // With no rights configured for the page, check stays true.
            if (null != rightSet) {
                // Joined only for the log line in the finally block.
                rightCodes = StringUtils.join(rightSet.toArray(), ",");
                List<String> rightList = new LinkedList<String>();
                rightList.addAll(rightSet);
                // 验证权限
                Set<String> result = CheckPriv.hasFuncPrivList(staffId, rightList);
                // 通过权限校验
                check = result != null && result.size() > 0;
            }
        } catch (Exception ex) {
            log.error("页面权限验证异常", ex);
            // Any failure in the lookup or the privilege query denies access.
            check = false;
        } finally {
            // Denials are always logged at info level, while grants are logged only when debug is
            // enabled, early returns included.
            if (log.isDebugEnabled() || false == check) {
                log.info(">>>页面权限验证[key=" + pageName + "][staffid=" + staffId + "][rightcode=" + rightCodes + "][result=" + check + "]");
            }
        }
        return check;
    }

    /**
     * Returns the first value of the named parameter, or null for an empty key or an absent or
     * empty value array.
     */
    private static String getParameter(String key, Map<String, String[]> parameterMap) {
        if (key == null || "".equals(key)) {
            return null;
        }

        String vals[] = parameterMap.get(key);

        if (vals != null && vals.length > 0) {
            return vals[0];
        }
        return null;
    }
}
