// Stand-in for the framework class com.valvalio.database.jdbc.IResultSetReader (the framework itself is not available).
package com.valvalio.database.jdbc;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Turns the rows of a result set into a result of type Rs made of rows of type Row. */
public interface IResultSetReader<Rs extends Serializable, Row extends Serializable> {

    /** Reads at most {@code max} rows (every row when max is negative) from the current position. */
    Rs read(ResultSet rs, int max) throws SQLException;

    /** The number of rows the last read returned (0 before any read). */
    int size();
}
