// Stand-in for the framework class com.valvalio.common.data.IDataInput (the framework itself is not available).
package com.valvalio.common.data;

import com.valvalio.common.data.impl.Pagination;

public interface IDataInput {

    IData getHead();

    IData getData();

    Pagination getPagination();
}
