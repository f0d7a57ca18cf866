// Stand-in for the framework class com.valvalio.service.protocol.config.impl.DefaultCenterResolver (the framework itself is not available).
package com.valvalio.service.protocol.config.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.service.protocol.config.CenterInfo;
import com.valvalio.service.protocol.config.IServiceResolver;

/**
 * The centers of the service groups. Setting {@code service.centers} lists them as
 * {@code GROUP:CENTER[:VERSION[:DESC]]}, comma-separated; every other group (the {@code subsys}
 * of a {@code service} element in the service config, setting {@code service.config}, default
 * {@code service/serviceconfig.xml}) gets a center of its own name with version
 * {@code service.version} (default "1.0").
 */
public class DefaultCenterResolver implements IServiceResolver {

    private static final Logger log = Logger.getLogger(DefaultCenterResolver.class);

    public DefaultCenterResolver() {
    }

    public Map<String, CenterInfo> resolve() throws Exception {
        String defaultVersion = GlobalCfg.getProperty("service.version", "1.0");
        Map<String, CenterInfo> centers = new LinkedHashMap<String, CenterInfo>();
        String listed = GlobalCfg.getProperty("service.centers", "");
        for (String entry : listed.split(",")) {
            entry = entry.trim();
            if (entry.length() == 0) {
                continue;
            }
            String[] parts = entry.split(":", 4);
            String group = parts[0].trim();
            String center = parts.length > 1 && parts[1].trim().length() > 0 ? parts[1].trim() : group;
            String version = parts.length > 2 && parts[2].trim().length() > 0 ? parts[2].trim() : defaultVersion;
            String desc = parts.length > 3 ? parts[3].trim() : center;
            centers.put(group, new CenterInfo(group, center, version, desc));
        }
        for (String group : readGroups(GlobalCfg.getProperty("service.config", "service/serviceconfig.xml"))) {
            if (!centers.containsKey(group)) {
                centers.put(group, new CenterInfo(group, group, defaultVersion, group));
            }
        }
        return centers;
    }

    /** The subsys names of the service config's service elements, in file order; none when the file is absent. */
    @SuppressWarnings("unchecked")
    private static List<String> readGroups(String resource) throws Exception {
        List<String> groups = new java.util.ArrayList<String>();
        ClassLoader loader = DefaultCenterResolver.class.getClassLoader();
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null) {
            log.warn("service config " + resource + " not found on the classpath; no groups from it");
            return groups;
        }
        final String dir = resource.lastIndexOf('/') >= 0 ? resource.substring(0, resource.lastIndexOf('/') + 1) : "";
        try {
            SAXReader reader = new SAXReader(false);
            reader.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) throws IOException {
                    if (systemId != null && systemId.startsWith("classpath:")) {
                        InputStream included = DefaultCenterResolver.class.getClassLoader()
                                .getResourceAsStream(dir + systemId.substring("classpath:".length()));
                        if (included != null) {
                            InputSource source = new InputSource(included);
                            source.setEncoding("UTF-8");
                            return source;
                        }
                    }
                    // the DTD (and anything else outside the classpath) is not needed to read the groups
                    return new InputSource(new ByteArrayInputStream(new byte[0]));
                }
            });
            Element root = reader.read(in).getRootElement();
            for (Element service : (List<Element>) root.elements("service")) {
                String group = service.attributeValue("subsys");
                if (group != null && group.length() > 0 && !groups.contains(group)) {
                    groups.add(group);
                }
            }
        } finally {
            in.close();
        }
        return groups;
    }
}
