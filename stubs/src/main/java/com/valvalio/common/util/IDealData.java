// Stand-in for the framework class com.valvalio.common.util.IDealData (the framework itself is not available).
package com.valvalio.common.util;

import com.valvalio.common.data.IData;

/**
 * Handles rows one by one. On import it gets each row read from the file (a row that breaks the
 * sheet's column rules carries the reason under {@code IMPORT_ERROR}); on export it gets each row
 * before it is written and may change it.
 */
public interface IDealData {

    /**
     * @param row   column name to value (text)
     * @param sheet the sheet configuration the row belongs to (name, desc, columns), or null
     */
    void deal(IData row, IData sheet) throws Exception;

    /** The rows handled so far. */
    long getCount();
}
