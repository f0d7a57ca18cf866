// Stand-in for the framework class com.valvalio.common.data.impl.DataMap (the framework itself is not available).
package com.valvalio.common.data.impl;

import java.util.HashMap;
import java.util.Map;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.service.util.DataCompatibility;

public class DataMap extends HashMap<String, Object> implements IData {

    private static final long serialVersionUID = 1L;

    public DataMap() {
        super();
    }

    public DataMap(Map<String, Object> map) {
        super(map);
    }

    /** Parses a JSON object. */
    public DataMap(String json) {
        super(DataCompatibility.createDataMap(json));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            return values.length == 0 ? null : values[0];
        }
        return value.toString();
    }

    public String getString(String name, String defaultValue) {
        String value = getString(name);
        return value == null ? defaultValue : value;
    }

    public int getInt(String name) {
        return getInt(name, 0);
    }

    public int getInt(String name, int defaultValue) {
        String value = getString(name);
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        return Integer.parseInt(value.trim());
    }

    public long getLong(String name) {
        String value = getString(name);
        if (value == null || value.trim().length() == 0) {
            return 0L;
        }
        return Long.parseLong(value.trim());
    }

    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = getString(name);
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public IData getData(String name) {
        Object value = get(name);
        if (value instanceof IData) {
            return (IData) value;
        }
        if (value instanceof String) {
            return new DataMap((String) value);
        }
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            return new DataMap(map);
        }
        return null;
    }

    public IDataset getDataset(String name) {
        Object value = get(name);
        if (value instanceof IDataset) {
            return (IDataset) value;
        }
        if (value instanceof String) {
            return new DatasetList((String) value);
        }
        return null;
    }

    public String[] getNames() {
        return keySet().toArray(new String[0]);
    }

    @Override
    public String toString() {
        return DataCompatibility.toString(this);
    }
}
