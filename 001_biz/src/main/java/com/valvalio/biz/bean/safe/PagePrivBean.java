/*
 * Builds in-memory page access rules from the sys database. Every active page-right row, and every
 * menu address that names a page when SystemCfg.isPageModPrivLoad is set, grants a right code to a
 * page. loadPagePrivsData fills two maps and returns them together in a fixed order. One map goes
 * from page name to right codes. The other goes from page name to a parameter map (a listener, or
 * a menu address's other query parameters) to right codes. The query methods just pass through to
 * PagePrivDAO.
 */
package com.valvalio.biz.bean.safe;

import com.valvalio.biz.data.safe.ParamMap;
import com.valvalio.biz.data.safe.ParamRightMap;
import com.valvalio.common.config.SystemCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.service.bean.BaseBean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PagePrivBean extends BaseBean {

    private static final transient Logger log = Logger.getLogger(PagePrivBean.class);

    /**
     * Returns the active page-right rows (PAGE_NAME, LISTEN_NAME, RIGHT_CODE) as they come from
     * the table.
     */
    public IDataset queryPagePrivs() throws Exception {
        PagePrivDAO dao = DAOManager.createDAO(PagePrivDAO.class, "sys");
        return dao.queryPagePrivs();
    }

    /**
     * Returns the active Ajax-right rows (CLASS_NAME, METHOD_NAME, RIGHT_CODE) as they are;
     * loadPagePrivsData does not use them.
     */
    public IDataset queryAjaxPrivs() throws Exception {
        PagePrivDAO dao = DAOManager.createDAO(PagePrivDAO.class, "sys");
        return dao.queryAjaxPrivs();
    }

    public IDataset loadPagePrivsData() throws Exception {
        IDataset ret = new DatasetList();
        PagePrivDAO dao = DAOManager.createDAO(PagePrivDAO.class, "sys");

        // Page name to every right code seen for it, whether or not the row carried parameters.
        Map<String, Set<String>> pageRights = new HashMap<String, Set<String>>();
        // Page name to parameter map to right codes; only rows with a listener or extra menu
        // parameters reach this map.
        Map<String, Map<Map<String, String>, Set<String>>> pageParamRights = new HashMap<String, Map<Map<String, String>, Set<String>>>();

        if (log.isDebugEnabled()) {
            log.debug(">>>加载PAGE_RIGHT表界面权限");
        }

        IDataset pagePrivs = dao.queryPagePrivs();

        if (pagePrivs != null) {
            for (int i = 0, size = pagePrivs.size(); i < size; i++) {
                IData priv = pagePrivs.getData(i);
                String pageName = priv.getString("PAGE_NAME");
                String listener = priv.getString("LISTEN_NAME");
                String rightCode = priv.getString("RIGHT_CODE");

                // Rows without a page name or right code add nothing to either map.
                if (null == pageName || "".equals(pageName.trim()) || null == rightCode || "".equals(rightCode.trim())) {
                    continue;
                }

                // A listener makes the right apply to that page when listener has this value,
                // stored as the one-entry parameter map {listener=...}; the code still goes into
                // pageRights below as well.
                if (null != listener && !"".equals(listener.trim())) {
                    Map<String, String> params = new ParamMap();
                    params.put("listener", listener);

                    Map<Map<String, String>, Set<String>> rights = pageParamRights.get(pageName);
                    if (null == rights) {
                        rights = new ParamRightMap();
                        pageParamRights.put(pageName, rights);
                    }

                    Set<String> paramsRightSet = rights.get(params);
                    if (null == paramsRightSet) {
                        paramsRightSet = new HashSet<String>();
                        rights.put(params, paramsRightSet);
                    }
                    paramsRightSet.add(rightCode);
                }

                // Each valid row, with or without a listener, adds its code to the page's plain
                // set.
                Set<String> rightSet = pageRights.get(pageName);
                if (null == rightSet) {
                    rightSet = new HashSet<String>();
                    pageRights.put(pageName, rightSet);
                }

                rightSet.add(rightCode);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(">>>加载PAGE_RIGHT表界面权限完毕,共处理" + (pagePrivs != null ? pagePrivs.size() : 0) + "条数据");
        }

        if (log.isDebugEnabled()) {
            log.debug(">>>system.page.modpriv.load配置：" + SystemCfg.isPageModPrivLoad);
        }

        // Menu addresses are parsed only when this flag is on; otherwise the result holds only the
        // page-right rows.
        if (SystemCfg.isPageModPrivLoad) {
            if (log.isDebugEnabled()) {
                log.debug(">>>根据菜单地址解析界面权限");
            }

            IDataset modFiles = dao.queryPageModFiles();

            if (modFiles != null) {
                for (int i = 0, size = modFiles.size(); i < size; i++) {
                    IData modFile = modFiles.getData(i);
                    String modName = modFile.getString("MOD_NAME");
                    String rightCode = modFile.getString("RIGHT_CODE");

                    if (null == modName || "".equals(modName.trim()) || null == rightCode
                            || "".equals(rightCode.trim())) {
                        continue;
                    }

                    // lastIndexOf keeps only the last service=page/ segment, and addresses lacking
                    // it are skipped. For example index?service=page/user.UserList&listener=init
                    // is cut to service=page/user.UserList&listener=init and parsed to
                    // {service=page/user.UserList, listener=init}.
                    int idx = modName.lastIndexOf("service=page/");
                    if (idx < 0) {
                        continue;
                    }

                    modName = modName.substring(idx, modName.length());
                    Map<String, String> params = parseParams(modName);

                    String service = params.get("service");
                    if (service == null || "".equals(service.trim())) {
                        continue;
                    }
                    // service is removed so the map keeps only the extra parameters that qualify
                    // the right; in the example it becomes {listener=init} under page
                    // user.UserList.
                    params.remove("service");

                    // 去掉service值开头的page/
                    String pageName = service.substring(5, service.length());
                    if (null == pageName || "".equals(pageName.trim())) {
                        continue;
                    }

                    // A bare address such as service=page/user.UserList leaves params empty and
                    // grants the code only to the whole page.
                    if (params.size() > 0) {
                        Map<Map<String, String>, Set<String>> rights = pageParamRights.get(pageName);
                        if (null == rights) {
                            rights = new ParamRightMap();
                            pageParamRights.put(pageName, rights);
                        }

                        Set<String> paramsRightSet = rights.get(params);
                        if (null == paramsRightSet) {
                            paramsRightSet = new HashSet<String>();
                            rights.put(params, paramsRightSet);
                        }

                        paramsRightSet.add(rightCode);
                    }

                    Set<String> rightSet = pageRights.get(pageName);
                    if (null == rightSet) {
                        rightSet = new HashSet<String>();
                        pageRights.put(pageName, rightSet);
                    }

                    rightSet.add(rightCode);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug(">>>解析界面权限完毕，共解析" + (modFiles != null ? modFiles.size() : 0) + "条菜单数据");
            }
        }

        // The order fixes the positions: index 0 holds pageRights and index 1 holds
        // pageParamRights.
        ret.add(pageRights);
        ret.add(pageParamRights);

        return ret;
    }

    /**
     * Splits on & and then on the first = of each piece, so a=b=c gives name a with value b=c.
     * Empty pieces and pieces without = are dropped, and values are kept as written with no URL
     * decoding.
     */
    private static Map<String, String> parseParams(String queryString) {
        String[] queryStringSplit = queryString.split("&");
        Map<String, String> params = new ParamMap();
        for (String qs : queryStringSplit) {
            if (qs != null && !"".equals(qs)) {
                int idx = qs.indexOf("=");
                if (idx > -1) {
                    String name = qs.substring(0, idx);
                    String value = qs.substring(idx + 1, qs.length());
                    params.put(name, value);
                }
            }
        }

        return params;
    }
}
