/*
 * Maps an application result code and message to the values configured in ErrorCodeCache, looked
 * up by appCode and inModeCode. trans returns the chosen pair joined by '●', and transToArray
 * returns the same pair as a two-element array. When there is no entry or the entry is empty, the
 * input code and info pass through unchanged.
 */
package com.valvalio.biz.util;

import com.valvalio.biz.cache.LogCfgCache;
import com.valvalio.biz.cache.errcode.ErrorCodeCache;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;
import com.valvalio.common.data.IData;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ErrorCodeUtil {

	private static Logger log = Logger.getLogger(ErrorCodeUtil.class);
	/**
	 * Stays null if the static initializer fails, and then every trans or transToArray call throws
	 * NullPointerException at cache.get.
	 */
	private static IReadOnlyCache cache = null;

	static {
		try {
			cache = CacheFactory.getReadOnlyCache(ErrorCodeCache.class);
		} catch (Exception e) {
			log.error("初始化出错！" + LogCfgCache.class.getName(), e);
		}
	}

	private ErrorCodeUtil() {
	}
	
	public static final String trans(String inModeCode, String appCode, String appInfo) throws Exception {
    	// Key example: appCode 1001 and inModeCode 0 give the key 1001_0.
    	IData data = (IData) cache.get(appCode + "_" + inModeCode);
		String code = appCode;
		String info = appInfo;
		if (null != data && !data.isEmpty()) {
			String appRsCode = data.getString("APP_RSCODE");
			String appRsInfo = data.getString("APP_RSINFO");
			String transCode = data.getString("ITF_RSCODE");
			String transInfo = data.getString("REMARK");
			if (! StringUtils.isBlank(appRsCode)) { 
				code = appCode;
			}
			// A non-blank ITF_RSCODE replaces the code. For the info, REMARK wins over APP_RSINFO,
			// which wins over appInfo. Blank fields leave the earlier choice in place, so an entry
			// with only APP_RSINFO set returns appCode with that info.
			if (! StringUtils.isBlank(transCode)) { 
				code = transCode;
			}
			if (! StringUtils.isBlank(appRsInfo)) { 
				info = appRsInfo;
			}
			if (! StringUtils.isBlank(transInfo)) { 
				info = transInfo;
			}
			return code + "●" + info;
		}
		
    	return appCode + "●" + appInfo;
	}
	
	public static final String[] transToArray(String inModeCode, String appCode, String appInfo) throws Exception {
    	IData data = (IData) cache.get(appCode + "_" + inModeCode);
		String code = appCode;
		String info = appInfo;
		// Same selection rules as trans, but the code and info are returned separately instead of
		// joined by '●'.
		if (null != data && !data.isEmpty()) {
			String appRsCode = data.getString("APP_RSCODE");
			String appRsInfo = data.getString("APP_RSINFO");
			String transCode = data.getString("ITF_RSCODE");
			String transInfo = data.getString("REMARK");
			if (! StringUtils.isBlank(appRsCode)) { 
				code = appCode;
			}
			if (! StringUtils.isBlank(transCode)) { 
				code = transCode;
			}
			if (! StringUtils.isBlank(appRsInfo)) { 
				info = appRsInfo;
			}
			if (! StringUtils.isBlank(transInfo)) { 
				info = transInfo;
			}
			return new String[]{code, info};
		}
		
    	return new String[]{appCode, appInfo};
		
	}
}
