/*
 * Fronts the static-data services with a shared cache: paramList fetches a table's rows through
 * SYS_Static_GetList and paramTranslate fetches one value through SYS_Static_GetStaticValue, and
 * every public method delegates to one of them, most supplying "cen1", TD_S_STATIC columns or
 * single-element arrays. Both look up the table's version in the local CrmCacheTablesCache, build
 * a cache key from it and the request, and check the "staticparam_cache" memcache before calling
 * the service and storing its answer. A table missing from the version cache is rejected with
 * NullPointerException.
 */
package com.valvalio.biz.util;

import com.valvalio.biz.BizVisit;
import com.valvalio.biz.cache.CrmCacheTablesCache;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;
import com.valvalio.cache.memcache.MemCacheFactory;
import com.valvalio.cache.memcache.interfaces.IMemCache;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.util.MD5Util;
import com.valvalio.service.client.ServiceFactory;

import org.apache.log4j.Logger;

public final class StaticUtil {
	/**
	 * Placed before every value in a cache key to keep values apart; values "a","bc" give
	 * "^^a^^bc" while "ab","c" give "^^ab^^c".
	 */
	public static final String	keySeperator	= "^^";

	/**
	 * Maps a table name to its version string; stays null if the static initializer failed, and
	 * paramList and paramTranslate then retry loading it on use.
	 */
	private static IReadOnlyCache		localCache		= null;
    private static final Logger log = Logger.getLogger(StaticUtil.class);	
	
	static {
		try {
			localCache = CacheFactory.getReadOnlyCache(CrmCacheTablesCache.class);
		} catch (Exception e) {
			log.error("加载CrmCacheTablesCache异常", e);
		}
	}
	
	private StaticUtil() {

	}

	/**
	 * Lists TD_S_STATIC rows of one TYPE_ID from "cen1" with no visit header, passing DATA_ID as
	 * key and DATA_NAME as name.
	 */
	public static final IDataset getStaticList(String type_id) throws Exception {
		return getList(null, "TD_S_STATIC", "DATA_ID", "DATA_NAME",
				new String[] { "TYPE_ID" }, new String[] { type_id });
	}

	public static final IDataset getStaticList(String type_id, String data_id)
			throws Exception {
		return getList(null, "TD_S_STATIC", "DATA_ID", "DATA_NAME",
				new String[] { "TYPE_ID", "DATA_ID" }, new String[] { type_id,
						data_id });
	}

	public static final IDataset getStaticListByParent(String type_id,
			String pdata_id) throws Exception {
		return getList(null, "TD_S_STATIC", "DATA_ID", "DATA_NAME",
				new String[] { "TYPE_ID", "PDATA_ID" }, new String[] { type_id,
						pdata_id });
	}

	/**
	 * Translates a TYPE_ID and DATA_ID pair into that row's DATA_NAME, with null as the default
	 * when nothing matches.
	 */
	public static final String getStaticValue(String type_id, String data_id)
			throws Exception {
		return getStaticValue(null, "TD_S_STATIC",
				new String[] { "TYPE_ID", "DATA_ID" }, "DATA_NAME",
				new String[] { type_id, data_id });
	}

	public static final IDataset getList(BizVisit visit, String table_name,
			String key, String name) throws Exception {
		return paramList(visit, "cen1", table_name, key, name, new String[] {},
				new String[] {});
	}

	public static final IDataset getList(BizVisit visit, String table_name,
			String key, String name, String column, String value)
			throws Exception {
		return paramList(visit, "cen1", table_name, key, name,
				new String[] { column }, new String[] { value });
	}

	public static final IDataset getList(BizVisit visit, String table_name,
			String key, String name, String[] columns, String[] values)
			throws Exception {
		return paramList(visit, "cen1", table_name, key, name, columns, values);
	}

	public static final IDataset getListDataSource(BizVisit visit,
			String datasource, String table_name, String key, String name)
			throws Exception {
		return paramList(visit, datasource, table_name, key, name,
				new String[] {}, new String[] {});
	}

	public static final IDataset getListDataSource(BizVisit visit,
			String datasource, String table_name, String key, String name,
			String column, String value) throws Exception {
		return paramList(visit, datasource, table_name, key, name,
				new String[] { column }, new String[] { value });
	}

	public static final IDataset getListDataSource(BizVisit visit,
			String datasource, String table_name, String key, String name,
			String[] columns, String[] values) throws Exception {
		return paramList(visit, datasource, table_name, key, name, columns,
				values);
	}

	private static final IDataset paramList(BizVisit visit, String datasource,
			String table_name, String key, String name, String[] columns,
			String[] values) throws Exception {
		// An empty key is refused before any cache or service access; paramTranslate has no such
		// check.
		if (null == key || key.length() == 0)
			throw new NullPointerException("[Key]字段不能为空");
		
		IDataset retValue = null;
		if (null == localCache)
			localCache = CacheFactory.getReadOnlyCache(CrmCacheTablesCache.class);
		// The version is part of the cache key, so once a table's version changes, entries stored
		// under the old one are no longer found and fresh rows are fetched.
		String version = (String) localCache.get(table_name);
		if (null == version)
			throw new NullPointerException(table_name + "在UOP_CEN1.CACHE_TABLES中未定义!");
		
		StringBuilder sbuff = new StringBuilder(100);
		// Layout is datasource, table, version, name, key, the marker "L", column names, then each
		// value after "^^"; cen1, TD_S_STATIC, version 3, DATA_NAME, DATA_ID, column TYPE_ID and
		// value X give "cen1TD_S_STATIC3DATA_NAMEDATA_IDLTYPE_ID^^X". The "L" keeps list keys
		// apart from paramTranslate's "T" keys.
		sbuff.append(datasource).append(table_name).append(version).append(name)
				.append(key).append("L");
		if (null != columns)
			for (String col : columns)
				sbuff.append(col);
		
		if (null != values)
			for (String val : values)
				sbuff.append(keySeperator).append(val);
		
		String cacheKey = null;
		// Keys longer than 250 characters are replaced by their MD5 hex digest, giving a
		// fixed-length key.
		if (sbuff.length() > 250)
			cacheKey = MD5Util.hexdigest(sbuff.toString());
		else
			cacheKey = sbuff.toString();
		
		IMemCache cache = MemCacheFactory.getCache("staticparam_cache");
		// Without the memcache every call goes straight to the service and nothing is stored.
		if (null != cache) {
			retValue = (IDataset) cache.get(cacheKey);
			if (null != retValue)
				return retValue;
		}
		
		IData param = new DataMap();
		param.put("DATA_SOURCE", datasource);
		param.put("TABLE_NAME", table_name);
		param.put("KEY", key);
		param.put("NAME", name);
		param.put("COLUMNS", columns);
		param.put("VALUES", values);
		DataInput input = new DataInput();
		// The visit's entries, when given, become the request head; the parameters travel in the
		// body.
		if (null != visit)
			input.getHead().putAll(visit.getAll());
		
		input.setData(param);
		IDataOutput output = ServiceFactory.call("SYS_Static_GetList", input);
		retValue = output.getData();
		// An empty result is stored too, so later calls with the same key are answered from the
		// cache.
		if (null != cache)
			cache.set(cacheKey, retValue);
		
		return retValue;
	}

	public static final String getStaticValue(BizVisit visit,
			String table_name, String key, String name, String value)
			throws Exception {
		return paramTranslate(visit, "cen1", table_name, new String[] { key },
				name, new String[] { value }, null);
	}

	public static final String getStaticValue(BizVisit visit,
			String table_name, String key, String name, String value,
			String defValue) throws Exception {
		return paramTranslate(visit, "cen1", table_name, new String[] { key },
				name, new String[] { value }, defValue);
	}

	public static final String getStaticValue(BizVisit visit,
			String table_name, String[] keys, String name, String[] values)
			throws Exception {
		return paramTranslate(visit, "cen1", table_name, keys, name, values,
				null);
	}

	public static final String getStaticValue(BizVisit visit,
			String table_name, String[] keys, String name, String[] values,
			String defValue) throws Exception {
		return paramTranslate(visit, "cen1", table_name, keys, name, values,
				defValue);
	}

	public static final String getStaticValueDataSource(BizVisit visit,
			String datasource, String table_name, String key, String name,
			String value) throws Exception {
		return paramTranslate(visit, datasource, table_name, new String[] { key },
				name, new String[] { value }, null);
	}

	public static final String getStaticValueDataSource(BizVisit visit,
			String datasource, String table_name, String key, String name,
			String value, String defValue) throws Exception {
		return paramTranslate(visit, datasource, table_name, new String[] { key },
				name, new String[] { value }, defValue);
	}

	public static final String getStaticValueDataSource(BizVisit visit,
			String datasource, String table_name, String[] keys, String name,
			String[] values) throws Exception {
		return paramTranslate(visit, datasource, table_name, keys, name, values,
				null);
	}

	public static final String getStaticValueDataSource(BizVisit visit,
			String datasource, String table_name, String[] keys, String name,
			String[] values, String defValue) throws Exception {
		return paramTranslate(visit, datasource, table_name, keys, name, values,
				defValue);
	}

	/**
	 * Unlike paramList, iterates keys and values without a null check, so both arrays must be
	 * non-null; returns defValue when the service finds no row or a null VALUE.
	 */
	private static final String paramTranslate(BizVisit visit,
			String datasource, String table_name, String[] keys, String name,
			String[] values, String defValue) throws Exception {
		if (null == localCache)
			localCache = CacheFactory.getReadOnlyCache(CrmCacheTablesCache.class);
		String version = (String) localCache.get(table_name);
		if (null == version)
			throw new NullPointerException(table_name + "在UOP_CEN1.CACHE_TABLES中未定义!");
		
		StringBuilder sbuff = new StringBuilder(100);
		sbuff.append(datasource).append(table_name).append(version).append(name)
				.append("T");
		for (String key : keys)
			sbuff.append(key);
		
		for (String val : values)
			sbuff.append(keySeperator).append(val);
		
		String cacheKey = sbuff.toString();
		if (cacheKey.length() > 250)
			cacheKey = MD5Util.hexdigest(cacheKey);
		
		IMemCache cache = MemCacheFactory.getCache("staticparam_cache");
		// A cached "<-- IMPOSSIBLE_VALUE -->" marks a lookup already known to have no value,
		// answered with this call's defValue without asking the service; the default itself is
		// never cached, so callers can supply different defaults.
		Object retValue = null != cache ? cache.get(cacheKey) : null;
		if (null != retValue) {
			String rtn = (String) retValue;
			if (rtn.equals("<-- IMPOSSIBLE_VALUE -->"))
				return defValue;
			else
				return rtn;
		}

		IData param = new DataMap();
		param.put("DATA_SOURCE", datasource);
		param.put("TABLE_NAME", table_name);
		param.put("NAME", name);
		param.put("KEYS", keys);
		param.put("VALUES", values);
		DataInput input = new DataInput();
		if (null != visit)
			input.getHead().putAll(visit.getAll());
		
		input.setData(param);
		IDataOutput output = ServiceFactory.call("SYS_Static_GetStaticValue",
				input);
		IDataset ds = output.getData();
		// Only the first row's VALUE is read; a null VALUE and a missing or empty result both
		// cache the marker and return defValue.
		if (null != ds && ds.size() > 0) {
			String value = ds.first().getString("VALUE");
			if (null == value) {
				if (null != cache)
					cache.set(cacheKey, "<-- IMPOSSIBLE_VALUE -->");
				return defValue;
			} else {
				if (null != cache)
					cache.set(cacheKey, value);
				return value;
			}
		}
		
		if (null != cache)
			cache.set(cacheKey, "<-- IMPOSSIBLE_VALUE -->");
		return defValue;
	}
}
