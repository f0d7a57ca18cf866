// Stand-in for the framework class com.valvalio.privm.CheckPriv (the framework itself is not available).
package com.valvalio.privm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.valvalio.database.dbconn.ConnectionManagerFactory;

/**
 * Client of the privilege manager: answers from the staff and role right tables of the "sys"
 * database.
 * <ul>
 * <li>Function rights (type "F"): a direct right (TF_M_STAFFFUNCRIGHT, RIGHT_ATTR '0'), a
 * temporary right in force (TF_M_STAFFTEMPFUNCRIGHT) or a right of a role the staff member holds
 * (TF_M_STAFFFUNCRIGHT RIGHT_ATTR '1' joined to TF_M_ROLEFUNCRIGHT). Only rows with RIGHT_TAG '1'
 * and RSVALUE1 other than '1' count; a direct row for a right decides over the roles.</li>
 * <li>Other types (data and field rights, e.g. "1"): TF_M_STAFFDATARIGHT rows of that DATA_TYPE
 * with RIGHT_TAG '1' and in their date range.</li>
 * </ul>
 */
public final class CheckPriv {

    private static final String DATASOURCE = "sys";

    /** The function rights a staff member holds: direct, temporary, and through roles. */
    private static final String SQL_FUNC_RIGHTS =
            "SELECT s.RIGHT_CODE FROM TF_M_STAFFFUNCRIGHT s"
            + " WHERE s.STAFF_ID = ? AND s.RIGHT_ATTR = '0' AND s.RIGHT_TAG = '1'"
            + " AND (s.RSVALUE1 IS NULL OR s.RSVALUE1 <> '1')"
            + " UNION"
            + " SELECT t.RIGHT_CODE FROM TF_M_STAFFTEMPFUNCRIGHT t"
            + " WHERE t.STAFF_ID = ?"
            + " AND ((t.USE_TAG = '1' AND SYSDATE BETWEEN t.START_DATE AND t.END_DATE)"
            + " OR (t.USE_TAG = '0' AND t.USED_TIMES < t.TIMES))"
            + " AND (t.RSVALUE1 IS NULL OR t.RSVALUE1 <> '1')"
            + " UNION"
            + " SELECT r.RIGHT_CODE FROM TF_M_STAFFFUNCRIGHT s, TF_M_ROLEFUNCRIGHT r"
            + " WHERE s.STAFF_ID = ? AND s.RIGHT_ATTR = '1' AND s.RIGHT_TAG = '1'"
            + " AND (s.RSVALUE1 IS NULL OR s.RSVALUE1 <> '1')"
            + " AND r.ROLE_CODE = s.RIGHT_CODE"
            + " AND (r.RSVALUE1 IS NULL OR r.RSVALUE1 <> '1')"
            + " AND NOT EXISTS (SELECT 1 FROM TF_M_STAFFFUNCRIGHT x"
            + " WHERE x.STAFF_ID = s.STAFF_ID AND x.RIGHT_ATTR = '0' AND x.RIGHT_CODE = r.RIGHT_CODE)";

    /** The valid data/field right of a staff member for a code and type. */
    private static final String SQL_DATA_RIGHT =
            "SELECT RIGHT_CLASS FROM TF_M_STAFFDATARIGHT"
            + " WHERE STAFF_ID = ? AND DATA_CODE = ? AND DATA_TYPE = ? AND RIGHT_TAG = '1'"
            + " AND (START_DATE IS NULL OR START_DATE <= SYSDATE)"
            + " AND (END_DATE IS NULL OR END_DATE >= SYSDATE)";

    /** The menus a staff member has not hidden, with the right each needs. */
    private static final String SQL_MENUS =
            "SELECT TRIM(m.MENU_ID) MENU_ID, m.RIGHT_CODE FROM TD_B_SYSTEMGUIMENU m"
            + " WHERE NOT EXISTS (SELECT 1 FROM TD_B_HIDEMENUITEM h"
            + " WHERE h.STAFF_ID = ? AND TRIM(h.MENU_ID) = TRIM(m.MENU_ID))"
            + " ORDER BY m.MENU_ID";

    private CheckPriv() {
    }

    /** True when the staff member holds the right: type "F" a function right, other types a data right of that type. */
    public static boolean checkPermission(String staffId, String rightCode, String type) throws Exception {
        if (isBlank(staffId) || isBlank(rightCode)) {
            return false;
        }
        if (isBlank(type) || "F".equals(type)) {
            return getFuncRights(staffId).contains(rightCode);
        }
        return queryDataRight(staffId, rightCode, type) != null;
    }

    /** True when the staff member holds the function right. */
    public static boolean checkFuncPermission(String staffId, String rightCode) throws Exception {
        return checkPermission(staffId, rightCode, "F");
    }

    /**
     * The level (RIGHT_CLASS) of the staff member's field/data right of the given type, or null
     * when the staff member does not hold it.
     */
    public static String checkFieldPermission(String staffId, String rightCode, String type) throws Exception {
        if (isBlank(staffId) || isBlank(rightCode)) {
            return null;
        }
        return queryDataRight(staffId, rightCode, isBlank(type) ? "1" : type);
    }

    /** The function rights among {@code rightCodes} that the staff member holds (empty when none). */
    public static Set<String> hasFuncPrivList(String staffId, List<String> rightCodes) throws Exception {
        Set<String> result = new LinkedHashSet<String>();
        if (isBlank(staffId) || rightCodes == null || rightCodes.isEmpty()) {
            return result;
        }
        Set<String> held = getFuncRights(staffId);
        for (String code : rightCodes) {
            if (code != null && held.contains(code)) {
                result.add(code);
            }
        }
        return result;
    }

    /**
     * The ids of the menus the staff member may see: menus not hidden by the staff member whose
     * right code is empty or held as a function right.
     */
    public static Set<String> getAllStaffMenu(String staffId) throws Exception {
        Set<String> menus = new LinkedHashSet<String>();
        if (isBlank(staffId)) {
            return menus;
        }
        Set<String> held = getFuncRights(staffId);
        Connection conn = ConnectionManagerFactory.getConnectionManager().getConnection(DATASOURCE);
        try {
            PreparedStatement ps = conn.prepareStatement(SQL_MENUS);
            try {
                ps.setString(1, staffId);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String rightCode = rs.getString("RIGHT_CODE");
                    if (isBlank(rightCode) || held.contains(rightCode.trim())) {
                        menus.add(rs.getString("MENU_ID"));
                    }
                }
                rs.close();
            } finally {
                ps.close();
            }
        } finally {
            conn.close();
        }
        return menus;
    }

    /** All function right codes the staff member holds. */
    private static Set<String> getFuncRights(String staffId) throws SQLException {
        Set<String> rights = new HashSet<String>();
        Connection conn = ConnectionManagerFactory.getConnectionManager().getConnection(DATASOURCE);
        try {
            PreparedStatement ps = conn.prepareStatement(SQL_FUNC_RIGHTS);
            try {
                ps.setString(1, staffId);
                ps.setString(2, staffId);
                ps.setString(3, staffId);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    addTrimmed(rights, rs.getString(1));
                }
                rs.close();
            } finally {
                ps.close();
            }
        } finally {
            conn.close();
        }
        return rights;
    }

    /** RIGHT_CLASS of the valid data right (an empty class reads as ""), or null when there is none. */
    private static String queryDataRight(String staffId, String code, String type) throws SQLException {
        Connection conn = ConnectionManagerFactory.getConnectionManager().getConnection(DATASOURCE);
        try {
            PreparedStatement ps = conn.prepareStatement(SQL_DATA_RIGHT);
            try {
                ps.setString(1, staffId);
                ps.setString(2, code);
                ps.setString(3, type);
                ResultSet rs = ps.executeQuery();
                String result = null;
                if (rs.next()) {
                    String level = rs.getString(1);
                    result = level == null ? "" : level;
                }
                rs.close();
                return result;
            } finally {
                ps.close();
            }
        } finally {
            conn.close();
        }
    }

    private static void addTrimmed(Collection<String> target, String value) {
        if (value != null && value.trim().length() > 0) {
            target.add(value.trim());
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
