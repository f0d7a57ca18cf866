// Stand-in for the framework class com.valvalio.common.util.DataUtils (the framework itself is not available).
package com.valvalio.common.util;

import com.valvalio.common.data.IDataset;

public final class DataUtils {

    private DataUtils() {
    }

    /** True for null or a set without rows. */
    public static boolean isEmpty(IDataset dataset) {
        return dataset == null || dataset.isEmpty();
    }
}
