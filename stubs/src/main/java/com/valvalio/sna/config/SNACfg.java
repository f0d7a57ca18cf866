// Stand-in for the framework class com.valvalio.sna.config.SNACfg (the framework itself is not available).
package com.valvalio.sna.config;

import com.valvalio.common.config.GlobalCfg;

/**
 * Settings of the online-session registry (SNA). A request that is under online management carries
 * the request attribute {@link #REQUEST_TAG_NAME} with the value {@link #REQUEST_TAG_VALUE}; the
 * session filter sets it on every request while {@link #isEnabled()}.
 */
public final class SNACfg {

    public static final String REQUEST_TAG_NAME = "com.valvalio.sna.REQUEST_TAG";

    public static final String REQUEST_TAG_VALUE = "SNA";

    private SNACfg() {
    }

    /** Setting {@code sna.enable} (default true). */
    public static boolean isEnabled() {
        return "true".equals(GlobalCfg.getProperty("sna.enable", "true"));
    }
}
