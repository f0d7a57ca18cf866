// Stand-in for the framework class com.valvalio.common.data.impl.DataInput (the framework itself is not available).
package com.valvalio.common.data.impl;

import java.io.Serializable;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;

public class DataInput implements IDataInput, Serializable {

    private static final long serialVersionUID = 1L;

    private IData head = new DataMap();
    private IData data = new DataMap();
    private Pagination pagination;

    public DataInput() {
    }

    public DataInput(IData head, IData data) {
        this.head = head == null ? new DataMap() : head;
        this.data = data == null ? new DataMap() : data;
    }

    public IData getHead() {
        return head;
    }

    public void setHead(IData head) {
        this.head = head;
    }

    public IData getData() {
        return data;
    }

    public void setData(IData data) {
        this.data = data;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    @Override
    public String toString() {
        return "head=" + head + ", data=" + data;
    }
}
