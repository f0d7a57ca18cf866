/*
 * Command-line tool that deletes every CODE_CODE row whose CVSID is not 'wade3.6' in the
 * datasource named by its single argument, then commits. SQL errors are logged rather than
 * rethrown, and the statement and connection are closed in the finally block.
 */
package com.valvalio.biz.codecode;

import com.valvalio.database.dbconn.ConnectionManagerFactory;
import com.valvalio.database.dbconn.IConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 清除CODE_CODE中CVSID不为wade3.6的记录
 */
public class CCClear {

    private static final Logger log=Logger.getLogger(CCClear.class);

    private static void printUsage() {
        System.err.println("Usage: ");
        System.err.println("    java com.valvalio.biz.codecode.CCClear cen1");
        System.err.println("    java com.valvalio.biz.codecode.CCClear cen2");
    }

    public static void main(String[] args) throws Exception {
        // wade.server.name is written back, with ccd-deploy as the default, before any connection
        // is requested, so later reads of the property find a value.
        String node=System.getProperty("wade.server.name","ccd-deploy");
        System.setProperty("wade.server.name",node);
        // Exactly one argument, the datasource name such as cen1, is required; any other count
        // prints usage and returns.
        if (args.length != 1) {
            printUsage();
            return;
        }

        IConnectionManager manager=ConnectionManagerFactory.getConnectionManager();
        Connection conn=manager.getConnection(args[0]);
        PreparedStatement stmt=null;

        try {
            // Under SQL comparison rules, rows whose CVSID is NULL do not match <> and are kept.
            stmt=conn.prepareStatement(
                    "DELETE FROM CODE_CODE WHERE CVSID <> 'wade3.6'");
            stmt.execute();
            conn.commit();
        } catch (SQLException e) {
            log.error("CLEAR CODE_CODE ERROR! ["+args[0]+"]",e);
        } finally {
            try {
                if (null != stmt) {
                    stmt.close();
                }
                if (null != conn) {
                    conn.close();
                }
            } catch (SQLException e) {
                log.error("CLEAR CODE_CODE ERROR! ["+args[0]+"]",e);
            }
        }

    }

}
