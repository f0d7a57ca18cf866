// Stand-in for the framework class com.valvalio.common.data.IDataOutput (the framework itself is not available).
package com.valvalio.common.data;

public interface IDataOutput {

    IData getHead();

    IDataset getData();

    void setData(IDataset data);

    /** The total row count of a paged query (the page's size when no count was made). */
    long getDataCount();
}
