// Stand-in for the framework class com.valvalio.common.data.impl.DataHelper (the framework itself is not available).
package com.valvalio.common.data.impl;

import java.util.Map;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IVisit;

public final class DataHelper {

    private DataHelper() {
    }

    /** An input whose head carries the visit's attributes, with the given data and pagination. */
    public static IDataInput createDataInput(IVisit visit, IData params, Pagination pagination) {
        DataInput input = new DataInput();
        if (visit != null) {
            for (Map.Entry<String, String> entry : visit.getAll().entrySet()) {
                if (entry.getValue() != null) {
                    input.getHead().put(entry.getKey(), entry.getValue());
                }
            }
        }
        if (params != null) {
            input.setData(params);
        }
        input.setPagination(pagination);
        return input;
    }
}
