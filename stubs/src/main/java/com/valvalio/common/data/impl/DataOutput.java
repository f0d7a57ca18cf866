// Stand-in for the framework class com.valvalio.common.data.impl.DataOutput (the framework itself is not available).
package com.valvalio.common.data.impl;

import java.io.Serializable;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;

public class DataOutput implements IDataOutput, Serializable {

    private static final long serialVersionUID = 1L;

    private IData head = new DataMap();
    private IDataset data = new DatasetList();

    public DataOutput() {
    }

    public DataOutput(IData head, IDataset data) {
        this.head = head == null ? new DataMap() : head;
        this.data = data;
    }

    public IData getHead() {
        return head;
    }

    public void setHead(IData head) {
        this.head = head;
    }

    public IDataset getData() {
        return data;
    }

    public void setData(IDataset data) {
        this.data = data;
    }

    public long getDataCount() {
        String count = head.getString("X_RESULTCOUNT");
        if (count != null && count.length() > 0) {
            return Long.parseLong(count);
        }
        return data == null ? 0 : data.size();
    }

    @Override
    public String toString() {
        return "head=" + head + ", data=" + data;
    }
}
