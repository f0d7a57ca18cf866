/*
 * Typed accessors over the single data map held by DataInput. Each setValue overload stores its
 * value under the key, each getter reads back through that same map, and getBody returns the map
 * itself.
 */
package com.valvalio.biz.data;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataInput;

public class ServiceRequest extends DataInput {

    private static final long serialVersionUID = -115952118342274665L;

    public void setValue(String key, String v) {
        getData().put(key, v);
    }

    public void setValue(String key, String[] v) {
        getData().put(key, v);
    }

    public void setValue(String key, IData v) {
        getData().put(key, v);
    }

    public void setValue(String key, IDataset v) {
        getData().put(key, v);
    }

    public String getString(String key) {
        return getData().getString(key);
    }

    public String getString(String key, String def) {
        return getData().getString(key, def);
    }

    public String[] getStrings(String key) {
        // The stored value is cast, so a key holding anything but a String array throws
        // ClassCastException.
        return (String[]) getData().get(key);
    }

    public IData getData(String key) {
        return getData().getData(key);
    }

    public IDataset getDataset(String key) {
        return getData().getDataset(key);
    }

    public IData getBody() {
        return getData();
    }

    public boolean isExist(String key) {
        return getData().containsKey(key);
    }

    public void remove(String key) {
        // Missing keys return early, so removing an absent key does nothing.
        if (!isExist(key)) {
            return;
        }
        getData().remove(key);
    }

    public void clear() {
        getData().clear();
    }

}
