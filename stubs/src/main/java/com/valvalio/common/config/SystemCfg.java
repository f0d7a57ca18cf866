// Stand-in for the framework class com.valvalio.common.config.SystemCfg (the framework itself is not available).
package com.valvalio.common.config;

/** Switches of the whole system, read once from {@link GlobalCfg}. */
public final class SystemCfg {

    public static String provinceCode = GlobalCfg.getProperty("province.code", "");

    public static String serviceInvokeTimeout = GlobalCfg.getProperty("service.invoke.timeout", "");

    public static boolean isLocalCacheOn = flag("localcache.enable", false);

    public static boolean isCodeCodeCacheOn = flag("codecode.cache.enable", false);

    public static boolean isDataPreloadOn = flag("data.preload.enable", false);

    public static boolean isPageModPrivLoad = flag("page.modpriv.load", false);

    public static boolean isPagePrivCheck = flag("page.priv.check", true);

    private SystemCfg() {
    }

    private static boolean flag(String key, boolean defaultValue) {
        return Boolean.parseBoolean(GlobalCfg.getProperty(key, String.valueOf(defaultValue)));
    }
}
