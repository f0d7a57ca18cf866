// Stand-in for the framework class com.valvalio.common.data.impl.DatasetList (the framework itself is not available).
package com.valvalio.common.data.impl;

import java.util.ArrayList;
import java.util.Map;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.service.util.DataCompatibility;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DatasetList extends ArrayList implements IDataset {

    private static final long serialVersionUID = 1L;

    public DatasetList() {
        super();
    }

    /** A set of one row; no row for null. */
    public DatasetList(IData row) {
        super();
        if (row != null) {
            add(row);
        }
    }

    /** Parses a JSON array. */
    public DatasetList(String json) {
        super(DataCompatibility.createDatasetList(json));
    }

    public IData first() {
        return isEmpty() ? null : getData(0);
    }

    public IData getData(int index) {
        Object row = get(index);
        if (row == null || row instanceof IData) {
            return (IData) row;
        }
        if (row instanceof Map) {
            return new DataMap((Map<String, Object>) row);
        }
        if (row instanceof String) {
            return new DataMap((String) row);
        }
        throw new ClassCastException(row.getClass().getName() + " is not a row");
    }

    public Object get(int index, String name) {
        IData row = getData(index);
        return row == null ? null : row.get(name);
    }

    public IData toData() {
        IData data = new DataMap();
        for (int i = 0; i < size(); i++) {
            IData row = getData(i);
            if (row == null) {
                continue;
            }
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                IDataset column = (IDataset) data.get(entry.getKey());
                if (column == null) {
                    column = new DatasetList();
                    for (int j = 0; j < i; j++) {
                        column.add(null);
                    }
                    data.put(entry.getKey(), column);
                }
                while (column.size() < i) {
                    column.add(null);
                }
                column.add(entry.getValue());
            }
        }
        return data;
    }

    @Override
    public String toString() {
        return DataCompatibility.toString(this);
    }
}
