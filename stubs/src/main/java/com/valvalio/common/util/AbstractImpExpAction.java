// Stand-in for the framework class com.valvalio.common.util.AbstractImpExpAction (the framework itself is not available).
package com.valvalio.common.util;

import java.util.HashMap;
import java.util.Map;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IVisit;
import com.valvalio.web.view.VisitManager;

/**
 * What the browser drives for an import or export: get a serial id, start the task with its
 * parameters (it runs in the background), then poll its progress or be told by a pushed message.
 * The subclass named by setting {@code impexp.action} (default
 * {@code com.valvalio.biz.impexp.BizImpExpAction}) does each step; {@link #invoke} runs one step by
 * name for the web tier.
 */
public abstract class AbstractImpExpAction {

    /** A new action of the configured class. */
    public static AbstractImpExpAction newInstance() {
        String name = GlobalCfg.getProperty("impexp.action", "com.valvalio.biz.impexp.BizImpExpAction").trim();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = AbstractImpExpAction.class.getClassLoader();
            }
            return (AbstractImpExpAction) Class.forName(name, true, loader).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create the import/export action " + name + ": " + e, e);
        }
    }

    /** The visit of the current request. */
    public IVisit getVisit() {
        return VisitManager.getVisit();
    }

    /** A new serial id for one import or export (its log row id). */
    public abstract String getSerializeId() throws Exception;

    /** Takes the page's configuration before a task starts. */
    public abstract void initConfig(Map<String, Object> config);

    /** Asks to stop the task of params' fileSerializeId. */
    public abstract void cancelProgress(Map<String, Object> params) throws Exception;

    /** What the page needs to wait for the result (JSON). */
    public abstract String initTimer(Map<String, Object> params) throws Exception;

    /** Registers the task and hands it to the background runner (task id in serviceName). */
    public abstract void callService(Map<String, Object> params) throws Exception;

    /** The state of a task (JSON). */
    public abstract String getProgressData(String serializeId) throws Exception;

    /**
     * Starts a task: takes the configuration, gives the parameters a serial id unless they carry
     * one in fileSerializeId, and calls the service; returns the serial id.
     */
    public String start(Map<String, Object> params) throws Exception {
        initConfig(params);
        Object id = params.get("fileSerializeId");
        if (id == null || String.valueOf(id).trim().length() == 0) {
            id = getSerializeId();
            params.put("fileSerializeId", id);
        }
        callService(params);
        return String.valueOf(id);
    }

    /**
     * Runs one step by name: getSerializeId, initTimer, start (or callService), getProgressData
     * (serial id in fileSerializeId) or cancelProgress; returns its text ("" for cancelProgress).
     */
    public String invoke(String step, Map<String, Object> params) throws Exception {
        Map<String, Object> p = params == null ? new HashMap<String, Object>() : params;
        if ("getSerializeId".equals(step)) {
            return getSerializeId();
        } else if ("initTimer".equals(step)) {
            return initTimer(p);
        } else if ("start".equals(step) || "callService".equals(step)) {
            return start(p);
        } else if ("getProgressData".equals(step)) {
            Object id = p.get("fileSerializeId");
            return getProgressData(id == null ? null : String.valueOf(id));
        } else if ("cancelProgress".equals(step)) {
            cancelProgress(p);
            return "";
        }
        throw new IllegalArgumentException("unknown import/export step: " + step);
    }
}
