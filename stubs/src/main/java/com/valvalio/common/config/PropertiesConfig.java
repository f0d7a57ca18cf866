// Stand-in for the framework class com.valvalio.common.config.PropertiesConfig (the framework itself is not available).
package com.valvalio.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/** A properties file read from the classpath (UTF-8). */
public class PropertiesConfig {

    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    public PropertiesConfig(String file) throws IOException {
        String name = file.startsWith("/") ? file.substring(1) : file;
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        if (in == null) {
            in = PropertiesConfig.class.getClassLoader().getResourceAsStream(name);
        }
        if (in == null) {
            throw new IOException("properties file not found in classpath: " + file);
        }
        Properties props = new Properties();
        try {
            props.load(new InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }
        for (String key : props.stringPropertyNames()) {
            properties.put(key, props.getProperty(key));
        }
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }
}
