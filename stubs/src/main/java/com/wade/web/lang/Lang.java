// Stand-in for the framework class com.wade.web.lang.Lang (the framework itself is not available).
package com.wade.web.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Texts shown to users, by key. The framework's own texts ({@code com/wade/web/lang/lang.properties})
 * are read first; every classpath resource {@code lang.properties} of the program overrides them.
 * The files are read as UTF-8.
 */
public final class Lang {

    private static final Logger log = Logger.getLogger(Lang.class);

    private static final Properties TEXTS = load();

    private Lang() {
    }

    /** The text of the key, or the key itself when there is none. */
    public static String get(String key) {
        return get(key, key);
    }

    /** The text of the key, or the default when there is none. */
    public static String get(String key, String defaultValue) {
        if (key == null) {
            return defaultValue;
        }
        String value = TEXTS.getProperty(key);
        return value != null ? value : defaultValue;
    }

    private static Properties load() {
        Properties texts = new Properties();
        ClassLoader loader = Lang.class.getClassLoader();
        read(texts, loader, "com/wade/web/lang/lang.properties");
        read(texts, loader, "lang.properties");
        return texts;
    }

    private static void read(Properties texts, ClassLoader loader, String name) {
        try {
            Enumeration<URL> urls = loader.getResources(name);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                InputStream in = url.openStream();
                try {
                    texts.load(new InputStreamReader(in, "UTF-8"));
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            log.warn("cannot read " + name + ": " + e);
        }
    }
}
