/*
 * Streams rows through DatabaseResultData, whose getDataSource supplies one segment at a time. The
 * test checks that segments are read in turn, that a finished segment is closed when the next is
 * taken, and that null as the first segment means no data.
 */
package com.valvalio.biz.dataio.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.valvalio.database.dbconn.ConnectionManagerFactory;

/** The rows of a streamed export, read a segment at a time from the database. */
public class DatabaseResultDataTest {

    @Test
    public void segmentsAreReadInTurnEachClosedForTheNextAndNoFirstSegmentIsNoData() throws Exception {
        // This one connection serves every segment and is closed in finally once the checks are
        // done.
        final Connection conn = ConnectionManagerFactory.getConnectionManager().getConnection("cen1");
        final List<ResultSet> segments = new ArrayList<ResultSet>();
        try {
            DatabaseResultData staff = new DatabaseResultData() {
                @Override
                public ResultSet getDataSource(long size) {
                    // Here size serves as the row offset, so each segment holds one row. Offset 0
                    // gives TEST0001, offset 1 gives TEST0002, and from 2 on null ends the data.
                    if (size >= 2) {
                        return null;
                    }
                    try {
                        PreparedStatement ps = conn.prepareStatement("select STAFF_ID from TD_M_STAFF order by STAFF_ID"
                                + " offset ? rows fetch next 1 rows only");
                        ps.setLong(1, size);
                        // Each result set is kept so the test can see later that the first one was
                        // closed.
                        segments.add(ps.executeQuery());
                        return segments.get(segments.size() - 1);
                    } catch (SQLException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
            assertTrue(staff.hasNext());
            assertEquals("TEST0001", staff.get("STAFF_ID"));
            assertTrue(staff.hasNext());
            assertEquals("TEST0002", staff.get("STAFF_ID"));
            // Moving to the second segment closed the first.
            assertTrue(segments.get(0).isClosed());
            // The next segment request gets null, so the data ends after two rows.
            assertFalse(staff.hasNext());
        } finally {
            conn.close();
        }

        DatabaseResultData none = new DatabaseResultData() {
            @Override
            public ResultSet getDataSource(long size) {
                return null;
            }
        };
        // With no segment at all, hasNext is false at once.
        assertFalse(none.hasNext());
    }
}
