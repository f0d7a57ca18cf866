/*
 * Helpers for the tests that call services as a staff of the seed data and read or write the test
 * database. The call helpers build a DataInput and hand it to ServiceFactory. The database helpers
 * each open their own connection on data source "cen1" and close it in finally. keyValues always
 * alternates a name and its value.
 */
package com.valvalio.biz;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.database.dbconn.ConnectionManagerFactory;
import com.valvalio.service.client.ServiceFactory;

/** Calls services by name as a logged-in staff of the seed data, and reads the test database. */
public final class ServiceCalls {

    private ServiceCalls() {
    }

    /**
     * The head depends only on the staff: TEST0001 gets eparchy 0731 and depart 00001, and any
     * other staff gets 0732 and 00002. LOGIN_EPARCHY_CODE is copied from the staff eparchy just
     * set.
     */
    public static DataInput input(String staffId, Object... keyValues) {
        DataInput input = new DataInput();
        input.getHead().put("STAFF_ID", staffId);
        input.getHead().put("STAFF_EPARCHY_CODE", "TEST0001".equals(staffId) ? "0731" : "0732");
        input.getHead().put("LOGIN_EPARCHY_CODE", input.getHead().getString("STAFF_EPARCHY_CODE"));
        input.getHead().put("DEPART_ID", "TEST0001".equals(staffId) ? "00001" : "00002");
        // The values are taken in pairs, so a trailing name without a value is dropped: ("A", 1,
        // "B") puts only A=1. A name that is not a String fails the cast.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            input.getData().put((String) keyValues[i], keyValues[i + 1]);
        }
        return input;
    }

    public static IDataOutput call(String service, String staffId, Object... keyValues) throws Exception {
        return ServiceFactory.call(service, input(staffId, keyValues));
    }

    public static IDataOutput callPage(String service, String staffId, int page, int size, Object... keyValues)
            throws Exception {
        DataInput input = input(staffId, keyValues);
        // The page and size go to Pagination exactly as given. The services answer with totals in
        // the output head.
        input.setPagination(new Pagination(page, size));
        return ServiceFactory.call(service, input);
    }

    /** The first column of the first row of a query with '?' values, or null. */
    public static String queryValue(String sql, Object... values) throws Exception {
        // Each call takes a fresh connection, so nothing is shared between calls. The finally
        // block closes the connection even when the query fails.
        Connection conn = ConnectionManagerFactory.getConnectionManager().getConnection("cen1");
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ResultSet rs = ps.executeQuery();
            // Only the first row is read. An empty result gives null, and the value comes back as
            // text through getString.
            return rs.next() ? rs.getString(1) : null;
        } finally {
            conn.close();
        }
    }

    /** Runs an update with '?' values and commits it. */
    public static int update(String sql, Object... values) throws Exception {
        Connection conn = ConnectionManagerFactory.getConnectionManager().getConnection("cen1");
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            int count = ps.executeUpdate();
            // The commit comes before the close so the change stays. The service calls and later
            // queries each read through connections of their own.
            conn.commit();
            return count;
        } finally {
            conn.close();
        }
    }

    /**
     * Gives null when the output has no first row, rather than failing on it.
     */
    public static String firstValue(IDataOutput output, String column) {
        IData row = output.getData().first();
        return row == null ? null : row.getString(column);
    }
}
