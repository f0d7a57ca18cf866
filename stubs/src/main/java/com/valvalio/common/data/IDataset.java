// Stand-in for the framework class com.valvalio.common.data.IDataset (the framework itself is not available).
package com.valvalio.common.data;

import java.util.List;

@SuppressWarnings("rawtypes")
public interface IDataset extends List {

    /** The first row, or null when the set is empty. */
    IData first();

    IData getData(int index);

    Object get(int index, String name);

    /** Turns the rows into one map: each column name to the list of its values, row by row. */
    IData toData();
}
