/*
 * Sends tasks through AsyncTaskMultiCast and polls until their effect shows. Task 1301 with TYPE
 * "R" and a list of class names reloads ErrorCodeCache and BizEnvCache, so changed rows are seen.
 * The listing task publishes the local caches into the shared memcache under its console keys.
 * Changed rows are written back and both caches refreshed in finally.
 */
package com.valvalio.biz.flushcache;

import static com.valvalio.biz.ServiceCalls.queryValue;
import static com.valvalio.biz.ServiceCalls.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.valvalio.biz.BizEnv;
import com.valvalio.biz.cache.BizEnvCache;
import com.valvalio.biz.cache.errcode.ErrorCodeCache;
import com.valvalio.biz.util.ErrorCodeUtil;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.memcache.MemCacheFactory;
import com.valvalio.cache.memcache.interfaces.IMemCache;
import com.valvalio.cache.memcache.util.SharedCache;
import com.valvalio.mq.client.produce.AsyncTaskMultiCast;

public class LocalCacheTasksTest {

    /** What the call gives once it equals expected (null: once it is not null), or its last answer after 10 s. */
    private static <T> T await(T expected, Callable<T> call) throws Exception {
        // Polls every 50 ms for up to 10 s. If the value never matches, the last answer is
        // returned, so the caller's assert shows what was seen.
        long deadline = System.currentTimeMillis() + 10000;
        T value = call.call();
        while (!(expected == null ? value != null : expected.equals(value)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            value = call.call();
        }
        return value;
    }

    @Test
    public void aRefreshTaskSentByIdReloadsTheNamedCachesSoChangedRowsAreSeen() throws Exception {
        // The original values are read first so finally can restore them.
        String remark = queryValue("select REMARK from TD_S_ERRITFCODE where APP_RSCODE = ? and IN_MODE_CODE = ?", "-1", "6");
        String maxSize = queryValue("select PARAM_VALUE from TD_S_BIZENV where PARAM_NAME = ?", "ccd.maxsize");
        // Before any change, trans answers the cached remark behind the same prefix.
        assertEquals("2998●" + remark, ErrorCodeUtil.trans("6", "-1", "失败"));
        assertEquals(Integer.parseInt(maxSize), BizEnv.getEnvInt("ccd.maxsize"));
        update("update TD_S_ERRITFCODE set REMARK = ? where APP_RSCODE = ? and IN_MODE_CODE = ?", "请稍后再试", "-1", "6");
        update("update TD_S_BIZENV set PARAM_VALUE = ? where PARAM_NAME = ?", "2500", "ccd.maxsize");
        try {
            // The rows have changed but the cache has not been reloaded, so the old remark is
            // still served.
            assertEquals("2998●" + remark, ErrorCodeUtil.trans("6", "-1", "失败"));

            Map<String, Object> param = new HashMap<String, Object>();
            param.put("TYPE", "R");
            // CLASS_NAME lists the caches to reload, separated by commas.
            param.put("CLASS_NAME", ErrorCodeCache.class.getName() + "," + BizEnvCache.class.getName());
            assertNotNull(AsyncTaskMultiCast.getInstance().sendAsyncTask("1301", param));

            // The reload happens asynchronously after the send, so the new value is polled for
            // rather than read once.
            assertEquals("2998●请稍后再试", await("2998●请稍后再试", new Callable<String>() {
                public String call() throws Exception {
                    return ErrorCodeUtil.trans("6", "-1", "失败");
                }
            }));
            // The int 2500 is boxed to an Integer, and equals compares it with the value getEnvInt
            // returns.
            assertEquals(Integer.valueOf(2500), await(2500, new Callable<Integer>() {
                public Integer call() throws Exception {
                    return BizEnv.getEnvInt("ccd.maxsize");
                }
            }));
        } finally {
            // The rows are restored first, then both caches are refreshed, so later tests see the
            // original values again.
            update("update TD_S_ERRITFCODE set REMARK = ? where APP_RSCODE = ? and IN_MODE_CODE = ?", remark, "-1", "6");
            update("update TD_S_BIZENV set PARAM_VALUE = ? where PARAM_NAME = ?", maxSize, "ccd.maxsize");
            CacheFactory.getReadOnlyCache(ErrorCodeCache.class).refresh();
            CacheFactory.getReadOnlyCache(BizEnvCache.class).refresh();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aListingTaskPublishesTheLocalCachesUnderTheConsoleKeyOfItsId() throws Exception {
        // Loading ErrorCodeCache here puts it among the local caches the task lists.
        CacheFactory.getReadOnlyCache(ErrorCodeCache.class);
        final IMemCache shared = MemCacheFactory.getCache(SharedCache.CACHE_NAME);
        // Both keys are cleared so the poll sees only what this task publishes.
        shared.delete(LocalCacheListTask.CONSOLE_NGBOSS_KEY_R);
        shared.delete(LocalCacheListTask.CONSOLE_NGBOSS_KEY_RW);

        // The task id is sent as text, with an empty parameter map.
        AsyncTaskMultiCast.getInstance().sendAsyncTask(String.valueOf(LocalCacheListTask.ngboss_task_ID), new HashMap<String, Object>());

        List<Map<String, String>> caches = (List<Map<String, String>>) await(null, new Callable<Object>() {
            public Object call() {
                // Waits until the RW key is present, then takes the list stored under the R key.
                return shared.get(LocalCacheListTask.CONSOLE_NGBOSS_KEY_RW) == null ? null
                        : shared.get(LocalCacheListTask.CONSOLE_NGBOSS_KEY_R);
            }
        });
        String state = null;
        // If more than one entry names ErrorCodeCache, the last one decides the state.
        for (Map<String, String> cache : caches) {
            if (ErrorCodeCache.class.getName().equals(cache.get("CLASS_NAME"))) {
                state = cache.get("STATE");
            }
        }
        assertEquals("LOADED", state);
    }
}
