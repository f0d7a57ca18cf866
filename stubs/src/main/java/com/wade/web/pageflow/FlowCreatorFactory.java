// Stand-in for the framework class com.wade.web.pageflow.FlowCreatorFactory (the framework itself is not available).
package com.wade.web.pageflow;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads page-flow files: page {@code a.b.Name} has its flow in the classpath resource
 * {@code a/b/Name.pf} (UTF-8 properties). Read once per page.
 */
public final class FlowCreatorFactory {

    private static final ConcurrentHashMap<String, FlowConfig> CONFIGS = new ConcurrentHashMap<String, FlowConfig>();

    private FlowCreatorFactory() {
    }

    /** The flow of the page; throws when the page has no flow file. */
    public static FlowConfig create(String pageName) throws Exception {
        if (pageName == null || pageName.length() == 0) {
            throw new IllegalArgumentException("no page name");
        }
        FlowConfig config = CONFIGS.get(pageName);
        if (config != null) {
            return config;
        }
        String resource = pageName.replace('.', '/') + ".pf";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = FlowCreatorFactory.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null) {
            throw new FileNotFoundException("page flow file " + resource + " not found");
        }
        Properties settings = new Properties();
        try {
            settings.load(new InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }
        config = new FlowConfig(pageName, settings);
        FlowConfig previous = CONFIGS.putIfAbsent(pageName, config);
        return previous != null ? previous : config;
    }
}
