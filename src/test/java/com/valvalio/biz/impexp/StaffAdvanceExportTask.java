/*
 * Supplies the streamed export's single data source. Each getDataSource call uses one connection,
 * opened on the first call, to read the next two staff rows after the size rows already loaded,
 * and it returns null once nothing is left. close() closes the base data first and then the
 * connection.
 */
package com.valvalio.biz.impexp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.valvalio.biz.dataio.impl.DatabaseResultData;
import com.valvalio.common.util.IResultData;
import com.valvalio.database.dbconn.ConnectionManagerFactory;

/**
 * An application's streamed export: the staff read from the database two rows a segment, each
 * segment starting after the rows already loaded.
 */
public class StaffAdvanceExportTask extends AdvanceExportTaskExecutor {

    @Override
    public IResultData[] getResultData() {
        return new IResultData[] { new DatabaseResultData() {
            private Connection conn;

            @Override
            public ResultSet getDataSource(long size) {
                try {
                    if (conn == null) {
                        // The connection is taken on the first call and kept in the field, so
                        // later segments reuse it until close().
                        conn = ConnectionManagerFactory.getConnectionManager().getConnection("cen1");
                    }
                    PreparedStatement ps = conn.prepareStatement("select STAFF_ID, STAFF_NAME, DEPART_ID from TD_M_STAFF "
                            + "order by STAFF_ID offset ? rows fetch next 2 rows only");
                    // size is the offset: 0 reads rows 1 and 2, 2 reads rows 3 and 4, and so on,
                    // in STAFF_ID order.
                    ps.setLong(1, size);
                    ResultSet rs = ps.executeQuery();
                    // isBeforeFirst is false for an empty result, so an offset past the last row
                    // yields null instead of an empty ResultSet.
                    if (!rs.isBeforeFirst()) {
                        return null;
                    }
                    return rs;
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void close() {
                // The base class closes its part before the connection itself is closed.
                super.close();
                try {
                    conn.close();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        } };
    }
}
