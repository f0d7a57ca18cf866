// Stand-in for the framework class com.valvalio.common.util.AbstractImpExpManager (the framework itself is not available).
package com.valvalio.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.valvalio.common.config.GlobalCfg;

/**
 * Keeps the state of running imports and exports in memory, keyed by serial id, and gives the file
 * store they read from and write to: one instance of the class named by setting
 * {@code impexp.fileaction} (default {@code com.valvalio.biz.ftpmgr.FtpFileAction}).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class AbstractImpExpManager {

    private final Map<String, Map> status = new ConcurrentHashMap<String, Map>();

    private IFileAction fileAction;

    public Map<String, Map> getStatus() {
        return status;
    }

    public Map getStatus(String serializeId) {
        return serializeId == null ? null : status.get(serializeId);
    }

    public void updateStatus(String serializeId, String key, String value) {
        Map entry = getStatus(serializeId);
        if (entry == null) {
            entry = new ConcurrentHashMap();
            status.put(serializeId, entry);
        }
        if (key != null && value != null) {
            entry.put(key, value);
        } else if (key != null) {
            entry.remove(key);
        }
    }

    public void addStatus(String serializeId, Map values) {
        Map entry = new ConcurrentHashMap();
        if (values != null) {
            for (Object e : new HashMap(values).entrySet()) {
                Map.Entry me = (Map.Entry) e;
                if (me.getKey() != null && me.getValue() != null) {
                    entry.put(me.getKey(), me.getValue());
                }
            }
        }
        status.put(serializeId, entry);
    }

    public void removeStatus(String serializeId) {
        if (serializeId != null) {
            status.remove(serializeId);
        }
    }

    public void removeAllStatus() {
        status.clear();
    }

    /** The file store (one instance; it keeps each caller's visit per thread). */
    public synchronized IFileAction getFileAction() {
        if (fileAction == null) {
            String name = GlobalCfg.getProperty("impexp.fileaction", "com.valvalio.biz.ftpmgr.FtpFileAction");
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) {
                    loader = AbstractImpExpManager.class.getClassLoader();
                }
                fileAction = (IFileAction) Class.forName(name.trim(), true, loader).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create the file action " + name + ": " + e, e);
            }
        }
        return fileAction;
    }
}
