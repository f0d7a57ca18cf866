// Stand-in for the framework class com.wade.web.pageflow.FlowConfig (the framework itself is not available).
package com.wade.web.pageflow;

import java.util.Properties;

/** The page flow of a page, read from its {@code .pf} file (a properties file: step and setting keys). */
public class FlowConfig {

    private final String pageName;

    private final Properties settings;

    public FlowConfig(String pageName, Properties settings) {
        this.pageName = pageName;
        this.settings = settings;
    }

    public String getPageName() {
        return pageName;
    }

    /** A setting of the flow file, or null. */
    public String getProperty(String key) {
        return settings.getProperty(key);
    }
}
