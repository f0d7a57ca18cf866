// Stand-in for the framework class com.valvalio.common.util.IResultData (the framework itself is not available).
package com.valvalio.common.util;

/**
 * Rows to write, read one at a time: {@code while (hasNext()) { get(column) ... }} then
 * {@code close()}.
 */
public interface IResultData {

    /** Moves to the next row; false when there is none. */
    boolean hasNext();

    /** A column of the current row. */
    Object get(String column);

    /** The rows moved over so far. */
    long getCount();

    void close();
}
