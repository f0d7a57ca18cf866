/*
 * Shows that a cached CODE_CODE result is served again after its table changes. It is rerun only
 * once the CACHE_TABLES version of that table is both changed and loaded into CrmCacheTablesCache.
 * The static cache switches, the version, the inserted row and the version cache are all put back
 * in finally.
 */
package com.valvalio.biz.cache;

import static com.valvalio.biz.ServiceCalls.queryValue;
import static com.valvalio.biz.ServiceCalls.update;
import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import org.junit.Test;

import com.valvalio.biz.bean.BizDAO;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.common.config.SystemCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.database.dao.DAOManager;

public class CodeCodeResultCacheTest {

    @Test
    public void aCachedResultIsServedAgainUntilTheVersionOfItsTableChanges() throws Exception {
        // Both switches are static and shared with other tests, so their values are kept here and
        // restored in finally.
        boolean localCacheOn = SystemCfg.isLocalCacheOn;
        boolean codeCodeCacheOn = SystemCfg.isCodeCodeCacheOn;
        // The version is read before any change so finally can write it back.
        Timestamp version = Timestamp.valueOf(queryValue("select VERSION from CACHE_TABLES where TABLE_NAME = ?", "TD_S_STATIC"));
        SystemCfg.isLocalCacheOn = true;
        SystemCfg.isCodeCodeCacheOn = true;
        try {
            BizDAO dao = DAOManager.createDAO(BizDAO.class, "cen1");
            IData param = new DataMap();
            param.put("TYPE_ID", "SEX"); // SEL_BY_TYPEID is IS_CACHE=Y, REL_TAB_NAME=TD_S_STATIC
            int sexes = dao.queryListByCodeCode("TD_S_STATIC", "SEL_BY_TYPEID", param).size();

            update("insert into TD_S_STATIC (TYPE_ID, DATA_ID, DATA_NAME, VALID_FLAG) values (?, ?, ?, ?)", "SEX", "U", "未知", "1");
            // The count is unchanged although a row was added, because the result comes from the
            // cache.
            assertEquals(sexes, dao.queryListByCodeCode("TD_S_STATIC", "SEL_BY_TYPEID", param).size());

            // a new version of the table only counts once the version cache holds it
            update("update CACHE_TABLES set VERSION = ? where TABLE_NAME = ?",
                    new Timestamp(version.getTime() + 24 * 3600 * 1000L), "TD_S_STATIC");
            // The version row has changed but the version cache still holds the old value, so the
            // cached result stands.
            assertEquals(sexes, dao.queryListByCodeCode("TD_S_STATIC", "SEL_BY_TYPEID", param).size());
            CacheFactory.getReadOnlyCache(CrmCacheTablesCache.class).refresh();
            // After the refresh the new version is seen and the statement runs again, counting the
            // added row.
            assertEquals(sexes + 1, dao.queryListByCodeCode("TD_S_STATIC", "SEL_BY_TYPEID", param).size());
        } finally {
            SystemCfg.isLocalCacheOn = localCacheOn;
            SystemCfg.isCodeCodeCacheOn = codeCodeCacheOn;
            // The order is row first, then version, then refresh. That way the version cache ends
            // holding the restored version.
            update("delete from TD_S_STATIC where TYPE_ID = ? and DATA_ID = ?", "SEX", "U");
            update("update CACHE_TABLES set VERSION = ? where TABLE_NAME = ?", version, "TD_S_STATIC");
            CacheFactory.getReadOnlyCache(CrmCacheTablesCache.class).refresh();
        }
    }
}
