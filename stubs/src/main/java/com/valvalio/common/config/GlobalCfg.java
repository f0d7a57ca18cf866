// Stand-in for the framework class com.valvalio.common.config.GlobalCfg (the framework itself is not available).
package com.valvalio.common.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's settings: classpath {@code global.properties}; a Java system property of the same
 * name wins over the file.
 */
public final class GlobalCfg {

    public static final String FILE = "global.properties";

    private static final Map<String, String> properties = new ConcurrentHashMap<String, String>();

    static {
        try {
            properties.putAll(new PropertiesConfig(FILE).getProperties());
        } catch (Exception e) {
            // no settings file: every key answers its default
        }
    }

    private GlobalCfg() {
    }

    public static String getProperty(String key) {
        String value = System.getProperty(key);
        return value != null ? value : properties.get(key);
    }

    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    public static String getCharset() {
        return getProperty("charset", "UTF-8");
    }
}
