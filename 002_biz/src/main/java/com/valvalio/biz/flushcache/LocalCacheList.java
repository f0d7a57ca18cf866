/*
 * Handles asynchronous tasks by publishing this process's local cache listings into the shared
 * cache. The task id string is parsed as an int and matched against one constant per business
 * area. Each matching id writes two entries, the read-only list under its _KEY_R key and the
 * read-write list under its _KEY_RW key, both with 600 as the last argument. Both lists are
 * fetched from CacheFactory before the switch, even when the id is unrecognised. Any failure,
 * including a non-numeric id, is logged and swallowed.
 */
package com.valvalio.biz.flushcache;

import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.memcache.util.SharedCache;
import com.valvalio.mq.client.consume.AsyncTaskExecutor;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * 这里需要根据每个业务规则新增序号
 *
 */
public class LocalCacheList extends AsyncTaskExecutor {

	private static final Logger log = Logger.getLogger(LocalCacheList.class);

	// 任务序号标识
	public static final int personserv_task_ID = 1302;
	/**
	 * Each id must stay distinct, because the switch dispatches on these values and duplicate case
	 * labels would not compile.
	 */
	public static final int groupserv_task_ID = 1303;
	public static final int creditctrl_task_ID = 1304;
	public static final int ngboss_task_ID = 1305;
	public static final int treasury_task_ID = 1306;
	public static final int acctmanm_task_ID = 1307;
	public static final int resserv_task_ID = 1308;
	public static final int app_task_ID = 1309;

	// 以下公共常量不可变
	public static final String CONSOLE_PERSONSERV_KEY_R = "CONSOLE_PERSONSERV_KEY_R";

	public static final String CONSOLE_GROUPSERV_KEY_R = "CONSOLE_GROUPSERV_KEY_R";

	public static final String CONSOLE_CREDITCTRL_KEY_R = "CONSOLE_CREDITCTRL_KEY_R";

	public static final String CONSOLE_NGBOSS_KEY_R = "CONSOLE_NGBOSS_KEY_R";

	public static final String CONSOLE_TREASURY_KEY_R = "CONSOLE_TREASURY_KEY_R";

	public static final String CONSOLE_ACCTMANM_KEY_R = "CONSOLE_ACCTMANM_KEY_R";

	public static final String CONSOLE_RESSERV_KEY_R = "CONSOLE_RESSERV_KEY_R";

	public static final String CONSOLE_APP_KEY_R = "CONSOLE_APP_KEY_R";

	/**
	 * The read-write keys pair one-to-one with the read-only keys above. Readers of the shared
	 * cache look them up by these exact strings.
	 */
	public static final String CONSOLE_PERSONSERV_KEY_RW = "CONSOLE_PERSONSERV_KEY_RW";

	public static final String CONSOLE_GROUPSERV_KEY_RW = "CONSOLE_GROUPSERV_KEY_RW";

	public static final String CONSOLE_CREDITCTRL_KEY_RW = "CONSOLE_CREDITCTRL_KEY_RW";

	public static final String CONSOLE_NGBOSS_KEY_RW = "CONSOLE_NGBOSS_KEY_RW";

	public static final String CONSOLE_TREASURY_KEY_RW = "CONSOLE_TREASURY_KEY_RW";

	public static final String CONSOLE_ACCTMANM_KEY_RW = "CONSOLE_ACCTMANM_KEY_RW";

	public static final String CONSOLE_RESSERV_KEY_RW = "CONSOLE_RESSERV_KEY_RW";

	public static final String CONSOLE_APP_KEY_RW = "CONSOLE_APP_KEY_RW";

	/**
	 * param is not read; only taskId selects the work.
	 */
	public void doAsyncTask(String taskId, Map<String, Object> param) {
		try {

			List<Map<String, String>> localCacheListR = CacheFactory
					.listReadOnlyCache();
			List<Map<String, String>> localCacheListRW = CacheFactory
					.listReadWriteCache();

			// A non-numeric taskId throws NumberFormatException here, and the catch below logs it.
			switch (Integer.parseInt(taskId)) {
			case personserv_task_ID:
				// 以下key公共常量不可改变
				SharedCache.set(CONSOLE_PERSONSERV_KEY_R, localCacheListR, 600);
				// The two writes are separate calls, so a failure in the second leaves only the
				// read-only entry updated.
				SharedCache.set(CONSOLE_PERSONSERV_KEY_RW, localCacheListRW,
						600);
				break;

			case groupserv_task_ID:
				SharedCache.set(CONSOLE_GROUPSERV_KEY_R, localCacheListR, 600);
				SharedCache
						.set(CONSOLE_GROUPSERV_KEY_RW, localCacheListRW, 600);
				break;

			case creditctrl_task_ID:
				SharedCache.set(CONSOLE_CREDITCTRL_KEY_R, localCacheListR, 600);
				SharedCache.set(CONSOLE_CREDITCTRL_KEY_RW, localCacheListRW,
						600);
				break;

			case ngboss_task_ID:
				SharedCache.set(CONSOLE_NGBOSS_KEY_R, localCacheListR, 600);
				SharedCache.set(CONSOLE_NGBOSS_KEY_RW, localCacheListRW, 600);
				break;


			case treasury_task_ID:
				SharedCache.set(CONSOLE_TREASURY_KEY_R, localCacheListR, 600);
				SharedCache.set(CONSOLE_TREASURY_KEY_RW, localCacheListRW, 600);
				break;

			case acctmanm_task_ID:
				SharedCache.set(CONSOLE_ACCTMANM_KEY_R, localCacheListR, 600);
				SharedCache.set(CONSOLE_ACCTMANM_KEY_RW, localCacheListRW, 600);
				break;

			case resserv_task_ID:
				SharedCache.set(CONSOLE_RESSERV_KEY_R, localCacheListR, 600);
				SharedCache.set(CONSOLE_RESSERV_KEY_RW, localCacheListRW, 600);
				break;

			case app_task_ID:

				SharedCache.set(CONSOLE_APP_KEY_R, localCacheListR, 600);
				SharedCache.set(CONSOLE_APP_KEY_RW, localCacheListRW, 600);

				break;

			// Unknown ids only log at info level; nothing is written to the shared cache.
			default:

				// 未能识别任务序号，本地缓存不刷新
				log.info(String.format("不能识别的TASK_ID=%d, 本地缓存列表获取失败", Integer
						.parseInt(taskId)));
				break;
			}

		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so the task caller never sees a failure.
			log.error(e.getMessage(), e);
		}
	}

}
