/*
 * Typed accessors over a response body, which is the first map of the dataset held by DataOutput.
 * Every setter, getter, isExist, remove and clear goes through getBody. When the current dataset
 * is empty, getBody creates a one-element dataset holding an empty map, so these calls work on a
 * fresh response without any setup.
 */
package com.valvalio.biz.data;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DataOutput;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.util.DataUtils;

import java.util.List;
import java.util.Map;

public class ServiceResponse extends DataOutput {

    private static final long serialVersionUID = -3092804781827540600L;

    public void setValue(String key, String v) {
        getBody().put(key, v);
    }

    public void setValue(String key, String[] v) {
        getBody().put(key, v);
    }

    public void setValue(String key, IData v) {
        getBody().put(key, v);
    }

    public void setValue(String key, Map<String, String> v) {
        getBody().put(key, v);
    }

    public void setValue(String key, IDataset v) {
        getBody().put(key, v);
    }

    public void setValue(String key, List<Map<String, String>> v) {
        getBody().put(key, v);
    }

    public String getString(String key) {
        return getBody().getString(key);
    }

    public String getString(String key, String def) {
        return getBody().getString(key, def);
    }

    public String[] getStrings(String key) {
        return (String[]) getBody().get(key);
    }

    public IData getData(String key) {
        return getBody().getData(key);
    }

    public IDataset getDataset(String key) {
        return getBody().getDataset(key);
    }

    public Map<String, String> getMap(String key) {
        // The value is cast to Map, so a non-map value throws ClassCastException, while key and
        // value types are not checked.
        return (Map<String, String>) getBody().get(key);
    }

    public List<Map<String, String>> getList(String key) {
        return (List<Map<String, String>>) getBody().get(key);
    }

    public IData getBody() {
        IDataset dataset = super.getData();
        // Storing the new dataset through setData makes the created map persist, so later calls
        // return the same instance.
        if (DataUtils.isEmpty(dataset)) {
            dataset = new DatasetList();
            dataset.add(new DataMap());
            setData(dataset);
        }
        // Only the first map is used, and any further entries in the dataset are ignored by these
        // accessors.
        return dataset.getData(0);
    }

    public boolean isExist(String key) {
        return getBody().containsKey(key);
    }

    public void remove(String key) {
        if (!isExist(key)) {
            return;
        }
        getBody().remove(key);
    }

    public void clear() {
        // Empties the body map but keeps the dataset and the map themselves.
        getBody().clear();
    }

}
