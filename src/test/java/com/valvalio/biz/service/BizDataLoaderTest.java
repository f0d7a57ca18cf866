/*
 * Runs the start-up data loader and checks that every cache listed in localcache.readonly.preload
 * reports LOADED. With the local cache switched on, the SQL-by-code, static-value and error-code
 * readers must return what was loaded even after the rows beneath them change. A second test
 * refreshes the service status cache for a service that is not yet published. Each test restores
 * the rows, the flag and the system property it changes in a finally block.
 */
package com.valvalio.biz.service;

import static com.valvalio.biz.ServiceCalls.queryValue;
import static com.valvalio.biz.ServiceCalls.update;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.valvalio.biz.bean.BizDAO;
import com.valvalio.biz.cache.service.SvcStatusCfgCache;
import com.valvalio.biz.util.ErrorCodeUtil;
import com.valvalio.biz.util.StaticUtil;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.config.SystemCfg;
import com.valvalio.database.dao.DAOManager;

public class BizDataLoaderTest {

    @Test
    public void theStartJobLoadsEveryConfiguredCacheAndTheReadersServeWhatWasLoaded() throws Exception {
        new BizDataLoader().run();

        Map<String, String> states = new HashMap<String, String>();
        // Maps each read-only cache class name to its reported state.
        for (Map<String, String> row : CacheFactory.listReadOnlyCache()) {
            states.put(row.get("CLASS_NAME"), row.get("STATE"));
        }
        // Every preloaded name must be LOADED; trim allows spaces after the commas of the setting.
        for (String name : GlobalCfg.getProperty("localcache.readonly.preload").split(",")) {
            assertEquals(name.trim(), "LOADED", states.get(name.trim()));
        }

        // The flag is saved for the finally block, and the current row values are read first, so
        // they serve as the expected values and are later restored.
        boolean localCacheOn = SystemCfg.isLocalCacheOn;
        String stmt = queryValue("select SQL_STMT from CODE_CODE where TAB_NAME = ? and SQL_REF = ?", "TD_S_STATIC", "SEL_BY_TYPEID");
        String remark = queryValue("select REMARK from TD_S_ERRITFCODE where APP_RSCODE = ? and IN_MODE_CODE = ?", "-1", "6");
        // Switching the local cache on routes the readers below through the caches that the loader
        // filled.
        SystemCfg.isLocalCacheOn = true;
        try {
            BizDAO dao = DAOManager.createDAO(BizDAO.class, "cen1");
            assertEquals(stmt, dao.getSqlByCodeCode("TD_S_STATIC", "SEL_BY_TYPEID"));
            assertEquals("男", StaticUtil.getStaticValue("SEX", "M"));
            // trans joins the translated code and the REMARK with ●, e.g. app code -1 in mode 6
            // gives 2998●REMARK.
            assertEquals("2998●" + remark, ErrorCodeUtil.trans("6", "-1", "失败"));

            // the rows change; the readers keep serving what the caches hold
            update("update CODE_CODE set SQL_STMT = ? where TAB_NAME = ? and SQL_REF = ?", "SELECT 1 FROM DUAL", "TD_S_STATIC", "SEL_BY_TYPEID");
            update("update TD_S_ERRITFCODE set REMARK = ? where APP_RSCODE = ? and IN_MODE_CODE = ?", "改过", "-1", "6");
            update("update TD_S_STATIC set DATA_NAME = ? where TYPE_ID = ? and DATA_ID = ?", "改过", "SEX", "M");
            assertEquals(stmt, dao.getSqlByCodeCode("TD_S_STATIC", "SEL_BY_TYPEID"));
            assertEquals("男", StaticUtil.getStaticValue("SEX", "M"));
            assertEquals("2998●" + remark, ErrorCodeUtil.trans("6", "-1", "失败"));
            // The mode-0 row has no REMARK, so its APP_RSINFO "系统处理失败" is used with code 9999.
            assertEquals("9999●系统处理失败", ErrorCodeUtil.trans("0", "-1", "失败")); // no REMARK: APP_RSINFO
            // No row for -9 in mode 6: the code and the given text come back untranslated.
            assertEquals("-9●无此编码", ErrorCodeUtil.trans("6", "-9", "无此编码")); // no row: as given
        } finally {
            SystemCfg.isLocalCacheOn = localCacheOn;
            update("update CODE_CODE set SQL_STMT = ? where TAB_NAME = ? and SQL_REF = ?", stmt, "TD_S_STATIC", "SEL_BY_TYPEID");
            update("update TD_S_ERRITFCODE set REMARK = ? where APP_RSCODE = ? and IN_MODE_CODE = ?", remark, "-1", "6");
            // DATA_NAME is restored to the literal value the test asserted, since it was never
            // read up front.
            update("update TD_S_STATIC set DATA_NAME = ? where TYPE_ID = ? and DATA_ID = ?", "男", "SEX", "M");
        }
    }

    @Test
    public void aServiceNotYetPublishedLeavesThePublishTimeUnset() throws Exception {
        String pubTime = System.getProperty("wade.svc.pubtime");
        // The publish-time property is cleared so the refresh runs without one; its old value is
        // saved for the finally block.
        System.clearProperty("wade.svc.pubtime");
        update("insert into WD_SVC_NAME (SVC_CODE, STATUS) values ('TEST_UNPUBLISHED', 'U')");
        try {
            // refresh rereads the status rows, so the service inserted by the test is seen.
            CacheFactory.getReadOnlyCache(SvcStatusCfgCache.class).refresh();
            assertEquals("U", CacheFactory.getReadOnlyCache(SvcStatusCfgCache.class).get("TEST_UNPUBLISHED"));
        } finally {
            update("delete from WD_SVC_NAME where SVC_CODE = 'TEST_UNPUBLISHED'");
            // An unset property is cleared again rather than set, so the JVM is left as it was.
            if (pubTime == null) {
                System.clearProperty("wade.svc.pubtime");
            } else {
                System.setProperty("wade.svc.pubtime", pubTime);
            }
        }
    }
}
