// Stand-in for the framework class com.valvalio.common.util.impl.DefaultResultData (the framework itself is not available).
package com.valvalio.common.util.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valvalio.common.data.IDataset;
import com.valvalio.common.util.IResultData;

/**
 * Result data over rows held in memory, and the base of result data that read their own source:
 * a subclass without rows calls {@code super.hasNext()} once for each row it moves to, which
 * counts it.
 */
public class DefaultResultData implements IResultData {

    private final IDataset rows;
    private Map<?, ?> current;
    private long count;

    /** For subclasses that read their own source. */
    public DefaultResultData() {
        this(null);
    }

    public DefaultResultData(IDataset rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        if (rows == null) {
            count++;
            return true;
        }
        if (count >= rows.size()) {
            current = null;
            return false;
        }
        current = (Map<?, ?>) rows.get((int) count);
        count++;
        return true;
    }

    public Object get(String column) {
        return current == null ? null : current.get(column);
    }

    public long getCount() {
        return count;
    }

    public void close() {
        current = null;
    }

    /** The column names of the current row (empty without in-memory rows). */
    public List<String> getColumnNames() {
        List<String> names = new ArrayList<String>();
        if (current != null) {
            for (Object key : current.keySet()) {
                names.add(String.valueOf(key));
            }
        }
        return names;
    }
}
