// Stand-in for the framework class com.valvalio.common.data.impl.Visit (the framework itself is not available).
package com.valvalio.common.data.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.valvalio.common.data.IVisit;

/** The attributes of a logged-in user (or of a calling system), kept in the HTTP session and handed to services. */
public class Visit implements IVisit, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> values = new HashMap<String, String>();
    private boolean validate;
    private boolean dirty;

    public Visit() {
    }

    public String get(String name) {
        return values.get(name);
    }

    public void set(String name, String value) {
        values.put(name, value);
        dirty = true;
    }

    public Map<String, String> getAll() {
        return new HashMap<String, String>(values);
    }

    public void putAll(Map<String, String> map) {
        values.putAll(map);
        dirty = true;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void clearDirty() {
        dirty = false;
    }

    public void clear() {
        values.clear();
        validate = false;
        dirty = true;
    }

    @Override
    public String toString() {
        return getAll().toString();
    }
}
