// Stand-in for the framework class com.valvalio.database.rs.DatasetListReader (the framework itself is not available).
package com.valvalio.database.rs;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.database.jdbc.IResultSetReader;
import com.valvalio.database.jdbc.JdbcHelper;

/** Reads rows into a DatasetList of DataMap rows (upper-case column labels, text values). */
public class DatasetListReader implements IResultSetReader<DatasetList, DataMap> {

    private int size;

    public DatasetListReader() {
    }

    @SuppressWarnings("unchecked")
    public DatasetList read(ResultSet rs, int max) throws SQLException {
        DatasetList rows = new DatasetList();
        ResultSetMetaData meta = rs.getMetaData();
        while ((max < 0 || rows.size() < max) && rs.next()) {
            rows.add(JdbcHelper.readRow(rs, meta));
        }
        size = rows.size();
        return rows;
    }

    public int size() {
        return size;
    }
}
