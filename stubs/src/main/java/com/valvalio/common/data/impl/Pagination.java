// Stand-in for the framework class com.valvalio.common.data.impl.Pagination (the framework itself is not available).
package com.valvalio.common.data.impl;

import java.io.Serializable;

public class Pagination implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int DEFAULT_PAGE_SIZE = 20;

    private int current = 1;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private long count = -1;
    private boolean needCount = true;
    private boolean onlyCount = false;
    private int fetchSize;

    public Pagination() {
    }

    public Pagination(int current, int pageSize) {
        this.current = current;
        this.pageSize = pageSize;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** The row count; -1 before one has been made. */
    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    /** Pages in all; before a count is made, the current page. */
    public int getPageCount() {
        if (count < 0) {
            return current;
        }
        if (pageSize <= 0) {
            return 1;
        }
        return (int) ((count + pageSize - 1) / pageSize);
    }

    public boolean isNeedCount() {
        return needCount;
    }

    public void setNeedCount(boolean needCount) {
        this.needCount = needCount;
    }

    public boolean isOnlyCount() {
        return onlyCount;
    }

    public void setOnlyCount(boolean onlyCount) {
        this.onlyCount = onlyCount;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    /** Rows to skip before this page. */
    public int getStart() {
        return (Math.max(current, 1) - 1) * pageSize;
    }

    /** Index after the last row of this page. */
    public int getEnd() {
        return getStart() + pageSize;
    }
}
