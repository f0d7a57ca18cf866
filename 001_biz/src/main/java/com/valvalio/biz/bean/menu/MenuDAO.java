/*
 * Builds and runs SQL queries over the menu tables. These return the menu IDs a staff member may
 * see, that staff member's favourite menus with their title paths, a named home-menu query, and
 * the right code of one menu. queryMenuIDs sends its rows through a right-code subquery that
 * getRightCodeSQL builds per staff member, so the bind values it passes must match the
 * placeholders in that generated text. Every query runs through queryList or queryListByCodeCode,
 * both inherited from BizDAO.
 */
package com.valvalio.biz.bean.menu;

import java.util.ArrayList;
import java.util.List;

import com.valvalio.biz.bean.BizDAO;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;

public class MenuDAO extends BizDAO {

    public MenuDAO() throws Exception {
        super();
    }

    /**
     * Returns a SELECT whose rows describe the menu rights (right_attr '0') the staff member
     * holds. It returns an empty string for a null or empty id. The SUPERUSR text has no
     * placeholders, while any other id yields three '?' placeholders, one in each UNION ALL part.
     */
    private String getRightCodeSQL(String staffId) {
        if (staffId == null || "".equals(staffId)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Two disjoint parts together cover each menu right. The first takes rights that have a
        // SUPERUSR row in tf_m_stafffuncright, with that row's extend and reserve values. The
        // second takes the rights with no such row and fills those columns with constants.
        if ("SUPERUSR".equals(staffId)) {
            // 超级管理员取出所有的菜单权限代码
            sb.append(" SELECT 'SUPERUSR' STAFF_ID, ");
            sb.append(" NVL(f_sys_getcodename('staff_id', 'SUPERUSR', '', ''), ' ') STAFF_NAME, ");
            sb.append(" NVL(f.right_code, ' ') RIGHT_CODE, NVL(f.right_name, ' ') RIGHT_NAME, ");
            sb.append(" NVL(f.right_attr, ' ') RIGHT_ATTR, ");
            sb.append(" DECODE(f.right_attr, '0', '菜单权限', '1', '界面控件权限', '2', '系统特权', ' ') X_RIGHTATTR, ");
            sb.append(" '1' RIGHT_TAG, ");
            sb.append(" '有效' X_RIGHTTAG, ");
            sb.append(" NVL(s.extend_value1, ' ') EXTEND_VALUE1, ");
            sb.append(" NVL(s.extend_value2, 0) EXTEND_VALUE2, ");
            sb.append(" NVL(s.rsvalue1, ' ') RSVALUE1, ");
            sb.append(" NVL(s.rsvalue2, ' ') RSVALUE2, ");
            sb.append(" ' ' ACCREDIT_TIME, ");
            sb.append(" ' ' X_ACCREDIT_STAFF_ID, ");
            sb.append(" ' ' REMARK, ");
            sb.append(" NVL(m.mod_name, ' ') MOD_NAME, NVL(m.mod_type, ' ') MOD_TYPE, NVL(f.class_code, ' ') CLASS_CODE ");
            sb.append(" FROM tf_m_stafffuncright s, td_m_funcright f, td_s_modfile m ");
            sb.append(" WHERE f.right_attr = '0'");// 取出所有菜单类权限
            // The Oracle (+) outer join keeps a right even when no module file matches it, and NVL
            // then turns the missing module columns into ' '.
            sb.append(" AND f.mod_code = m.mod_code(+) ");
            sb.append(" AND f.right_code = s.right_code ");
            sb.append(" AND s.staff_id = 'SUPERUSR' ");

            // UNION ALL does not remove duplicates, so the NOT EXISTS in the second part is what
            // keeps a right from being listed by both parts.
            sb.append(" UNION ALL ");

            sb.append(" SELECT 'SUPERUSR' STAFF_ID, ");
            sb.append(" NVL(f_sys_getcodename('staff_id', 'SUPERUSR', '', ''), ' ') STAFF_NAME, ");
            sb.append(" NVL(f.right_code, ' ') RIGHT_CODE, NVL(f.right_name, ' ') RIGHT_NAME, ");
            sb.append(" NVL(f.right_attr, ' ') RIGHT_ATTR, ");
            sb.append(" DECODE(f.right_attr, '0', '菜单权限', '1', '界面控件权限', '2', '系统特权', ' ') X_RIGHTATTR, ");
            sb.append(" '1' RIGHT_TAG, ");
            sb.append(" '有效' X_RIGHTTAG, ");
            sb.append(" ' ' EXTEND_VALUE1, ");
            sb.append(" 0 EXTEND_VALUE2, ");
            sb.append(" ' ' RSVALUE1, ");
            sb.append(" ' ' RSVALUE2, ");
            sb.append(" ' ' ACCREDIT_TIME, ");
            sb.append(" ' ' X_ACCREDIT_STAFF_ID, ");
            sb.append(" ' ' REMARK, ");
            sb.append(" NVL(m.mod_name, ' ') MOD_NAME, NVL(m.mod_type, ' ') MOD_TYPE, NVL(f.class_code, ' ') CLASS_CODE ");
            sb.append(" FROM td_m_funcright f, td_s_modfile m ");
            sb.append(" WHERE f.right_attr = '0'");// 取出所有菜单类权限
            sb.append(" AND f.mod_code = m.mod_code(+) ");
            sb.append(" AND NOT EXISTS(SELECT 1 FROM tf_m_stafffuncright ");
            sb.append(" WHERE right_code = f.right_code ");
            sb.append(" AND staff_id = 'SUPERUSR') ");
        } else {
            // First part: the staff member's direct menu grants, taken only where the grant tag is
            // '1' and rsvalue1 is not '1'. It binds the staff id at its single placeholder.
            sb.append(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ s.staff_id STAFF_ID, ");
            sb.append(" NVL(f_sys_getcodename('staff_id', RTRIM(s.staff_id), '', ''), ' ') STAFF_NAME, ");
            sb.append(" NVL(s.right_code, ' ') RIGHT_CODE , NVL(f.right_name, ' ') RIGHT_NAME, ");
            sb.append(" NVL(f.right_attr, ' ') RIGHT_ATTR, ");
            sb.append(" DECODE(f.right_attr, '0', '菜单权限', '1', '界面控件权限', '2', '系统特权', ' ') X_RIGHTATTR, ");
            sb.append(" NVL(s.right_tag, ' ') RIGHT_TAG, ");
            sb.append(" DECODE(s.right_tag, '0', '无效', '1', '有效', ' ') X_RIGHTTAG, ");
            sb.append(" NVL(s.extend_value1, ' ') EXTEND_VALUE1, ");
            sb.append(" NVL(s.extend_value2, 0) EXTEND_VALUE2, ");
            sb.append(" NVL(s.rsvalue1, ' ') RSVALUE1, NVL(s.rsvalue2, ' ') RSVALUE2, ");
            sb.append(" NVL(TO_CHAR(s.accredit_time, 'yyyy/mm/dd hh24:mi:ss'), ' ') ACCREDIT_TIME, ");
            sb.append(" NVL(f_sys_getcodename('staff_id', RTRIM(s.accredit_staff_id), '', ''), ' ') X_ACCREDIT_STAFF_ID, ");
            sb.append(" NVL(s.remark, ' ') REMARK, NVL(m.mod_name, ' ') MOD_NAME, NVL(m.mod_type, ' ') MOD_TYPE, NVL(f.class_code, ' ') CLASS_CODE ");
            sb.append(" FROM tf_m_stafffuncright s, td_m_funcright f, td_s_modfile m ");
            sb.append(" WHERE s.right_attr = '0' ");// 取出员工菜单权限
            sb.append(" AND s.right_tag = '1' ");
            sb.append(" AND f.mod_code = m.mod_code(+) ");
            sb.append(" AND s.right_code = f.right_code ");
            sb.append(" AND f.right_attr = '0'");
            sb.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");// 取出用户的菜单权限有效项
            sb.append(" AND s.staff_id = ? ");

            sb.append(" UNION ALL ");

            // The temporary-grant part uses a plain join on MOD_CODE with no (+), so it drops a
            // right whose module has no TD_S_MODFILE row, where the other parts would keep it.
            sb.append(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ s.staff_id STAFF_ID,");// 取出临时菜单权限
            sb.append(" NVL(f_sys_getcodename('staff_id', RTRIM(s.staff_id), '', ''), ' ') STAFF_NAME,");
            sb.append(" NVL(s.right_code, ' ') RIGHT_CODE , NVL(f.right_name, ' ') RIGHT_NAME, ");
            sb.append(" NVL(f.right_attr, ' ') RIGHT_ATTR, ");
            sb.append(" DECODE(f.right_attr, '0', '菜单权限', '1', '界面控件权限', '2', '系统特权', ' ') X_RIGHTATTR,");
            sb.append(" '1' RIGHT_TAG,");
            sb.append(" '有效' X_RIGHTTAG,");
            sb.append(" NVL(s.extend_value1, ' ') EXTEND_VALUE1,");
            sb.append(" NVL(s.extend_value2, 0) EXTEND_VALUE2,");
            sb.append(" NVL(s.rsvalue1, ' ') RSVALUE1, NVL(s.rsvalue2, ' ') RSVALUE2,");
            sb.append(" NVL(TO_CHAR(s.accredit_time, 'yyyy/mm/dd hh24:mi:ss'), ' ') ACCREDIT_TIME, ");
            sb.append(" NVL(f_sys_getcodename('staff_id', RTRIM(s.accredit_staff_id), '', ''), ' ') X_ACCREDIT_STAFF_ID,");
            sb.append(" NVL(s.remark, ' ') REMARK, NVL(m.mod_name, ' ') MOD_NAME, NVL(m.mod_type, ' ') MOD_TYPE, NVL(f.class_code, ' ') CLASS_CODE");
            sb.append(" FROM TF_M_STAFFTEMPFUNCRIGHT s, td_m_funcright f, td_s_modfile m");
            sb.append(" WHERE 1=1");
            sb.append(" AND f.right_attr = '0'");
            sb.append(" AND S.STAFF_ID = ?");
            sb.append(" AND S.RIGHT_CODE = F.RIGHT_CODE");
            sb.append(" AND F.MOD_CODE = M.MOD_CODE");
            // A temporary grant counts either by date window (USE_TAG '1', SYSDATE between
            // START_DATE and END_DATE) or by use count (USE_TAG '0'). For example, with TIMES 3, a
            // grant with USED_TIMES 2 is included and one with USED_TIMES 3 is not.
            sb.append(" AND ((S.USE_TAG = '1' AND SYSDATE >= S.START_DATE AND SYSDATE <= S.END_DATE)");
            sb.append("       OR (S.USE_TAG = '0' AND S.USED_TIMES < S.TIMES))");
            sb.append(" AND (S.RSVALUE1 IS NULL OR S.RSVALUE1 != '1')");

            sb.append(" UNION ALL ");

            // 由此往下是与角色权限有关的部分,因为用户的权限也可能是从某个角色继承过来的
            sb.append(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ s.staff_id STAFF_ID, ");
            sb.append(" NVL(f_sys_getcodename('staff_id', RTRIM(s.staff_id), '', ''), ' ') STAFF_NAME, ");
            sb.append(" NVL(r.right_code, ' ') RIGHT_CODE , NVL(f.right_name, ' ') RIGHT_NAME, ");
            sb.append(" NVL(f.right_attr, ' ') RIGHT_ATTR, ");
            sb.append(" DECODE(f.right_attr, '0', '菜单权限', '1', '界面控件权限', '2', '系统特权', ' ') X_RIGHTATTR, ");
            sb.append(" NVL(s.right_tag, ' ') RIGHT_TAG, ");
            sb.append(" DECODE(s.right_tag, '0', '无效', '1', '有效', ' ') X_RIGHTTAG, ");
            sb.append(" NVL(r.extend_value1, ' ') EXTEND_VALUE1, ");
            sb.append(" NVL(r.extend_value2, 0) EXTEND_VALUE2, ");
            sb.append(" NVL(r.rsvalue1, ' ') RSVALUE1, NVL(r.rsvalue2, ' ') RSVALUE2, ");
            sb.append(" NVL(TO_CHAR(s.accredit_time, 'yyyy/mm/dd hh24:mi:ss'), ' ') ACCREDIT_TIME, ");
            sb.append(" NVL(f_sys_getcodename('staff_id', rtrim(s.accredit_staff_id), '', ''), ' ') X_ACCREDIT_STAFF_ID, ");
            sb.append(" NVL(s.remark, ' ') REMARK, NVL(m.mod_name, ' ') MOD_NAME, NVL(m.mod_type, ' ') MOD_TYPE, NVL(f.class_code, ' ') CLASS_CODE ");
            // In this part a staff row with right_attr '1' holds a role code in right_code.
            // Joining it to tf_m_rolefuncright expands it into that role's menu rights, and the
            // role row's extend and reserve values are reported.
            sb.append(" FROM tf_m_stafffuncright s, tf_m_rolefuncright r, td_s_modfile m, td_m_funcright f ");
            sb.append(" WHERE s.right_attr = '1' ");// 取出角色下的权限
            sb.append(" AND s.right_tag = '1' ");
            sb.append(" AND s.right_code = r.role_code ");
            sb.append(" AND r.right_code = f.right_code ");
            sb.append(" AND f.mod_code = m.mod_code(+) ");
            sb.append(" AND f.right_attr = '0'");// 取出角色及关联权限下的菜单权限
            sb.append(" AND (r.rsvalue1 IS NULL OR r.rsvalue1 != '1') ");// 取出用户的菜单权限有效项
            sb.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
            // A role right is skipped whenever the staff member has any direct tf_m_stafffuncright
            // row for the same right, whatever its tag. So a direct row, even an invalid one,
            // overrides what the role would grant.
            sb.append(" AND NOT EXISTS(SELECT 1 FROM tf_m_stafffuncright ");
            sb.append(" WHERE staff_id = s.staff_id ");
            sb.append(" AND right_code = r.right_code) ");
            sb.append(" AND s.staff_id = ?");
        }
        return sb.toString();
    }

    /**
     * Returns trimmed MENU_ID values from TD_B_SYSTEMGUIMENU. A menu is kept only if the staff
     * member has not hidden it and it has either no right code or one found in the generated
     * right-code set.
     */
    private IDataset queryMenuIDs(String staffId) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT TRIM(A.MENU_ID) AS MENU_ID ");
        sql.append(" FROM TD_B_SYSTEMGUIMENU A ");
        sql.append(" WHERE 1 = 1 ");
        // This is the first placeholder, so the first bound value must be the staff id used for
        // the hidden-menu lookup.
        sql.append(" AND A.MENU_ID NOT IN (SELECT MENU_ID FROM TD_B_HIDEMENUITEM WHERE STAFF_ID = ?) ");
        sql.append(" AND ( A.RIGHT_CODE IS NULL OR A.RIGHT_CODE IN (SELECT RIGHT_CODE FROM( " + getRightCodeSQL(staffId) + ") ))");

        // The bind order follows the placeholders in the text. For staff "E01" the values are
        // ["E01","E01","E01","E01"], and for "SUPERUSR" they are just ["SUPERUSR"].
        List<String> params = new ArrayList<String>();
        params.add(staffId);
        // This test must match the branch choice in getRightCodeSQL. If the two drift apart, the
        // number of bind values no longer equals the number of placeholders and the query fails.
        if (staffId != null && !"".equals(staffId) && !"SUPERUSR".equals(staffId)) {
            // the staff right SQL binds the staff id once in each of its three parts
            for (int i = 0; i < 3; i++) {
                params.add(staffId);
            }
        }
        return queryList(sql.toString(), params.toArray(new String[0]));
    }

    /**
     * Returns the favourites created by the given staff member, newest first, each with its menu
     * row, right code, module name and a title path. The joins are inner joins, so a favourite
     * whose menu has no right code or module file row is not returned.
     */
    public IDataset queryFavoriteMenus(String staffId) throws Exception {

        StringBuffer sql = new StringBuffer();
        sql.append(" select smenu.*, func.RIGHT_CODE, modfile.MOD_NAME ");
        // This subquery walks from the favourite menu up through PARENT_MENU_ID and joins the
        // titles with ' > ' in ascending CLASS_LEVEL order. For example, titles A, B and C at
        // levels 1, 2 and 3 give "A > B > C".
        sql.append(" , (SELECT LISTAGG(MENU_TITLE, ' > ') WITHIN GROUP(ORDER BY CLASS_LEVEL)");
        sql.append(" FROM TD_B_SYSTEMGUIMENU ");
        sql.append(" START WITH MENU_ID = smenu.MENU_ID ");
        sql.append(" CONNECT BY PRIOR PARENT_MENU_ID = MENU_ID) AS MENU_PATH ");
        sql.append(" from TF_F_FAVORITE_MENU fmenu,TD_B_SYSTEMGUIMENU smenu,TD_S_MODFILE modfile,TD_M_FUNCRIGHT func");
        // to_char turns the favourite's MENU_ID into text so that it can be compared with the menu
        // table's MENU_ID.
        sql.append(" where to_char(fmenu.MENU_ID) = smenu.MENU_ID");
        sql.append(" and smenu.RIGHT_CODE = func.RIGHT_CODE");
        sql.append(" and func.MOD_CODE = modfile.MOD_CODE");
        sql.append(" and fmenu.CREATE_STAFF_ID = ?");
        sql.append(" order by fmenu.CREATE_TIME desc");

        return queryList(sql.toString(), new Object[] { staffId });
    }

    /**
     * Runs the named statement QUERY_FAVORITE_MENU_BY_STAFF with STAFF_ID as its only parameter.
     * It returns null rather than an empty dataset when nothing matches, so callers must check for
     * null.
     */
    public IDataset queryHomeMenus(String staffId) throws Exception {

        IData param = new DataMap();
        param.put("STAFF_ID", staffId);
        IDataset ds = queryListByCodeCode("TF_F_FAVORITE_MENU", "QUERY_FAVORITE_MENU_BY_STAFF", param);
        return ( ds==null || ds.size()==0 ) ? null : ds;
    }

    /**
     * Returns RIGHT_CODE from the first row found for the menu id, or null when no row matches. If
     * several rows match, only the first is read.
     */
    public String queryMenuRightCodeById( String menuId ) throws Exception {
        String sql = "select RIGHT_CODE from TD_B_SYSTEMGUIMENU where MENU_ID = ?";
        IDataset ds = queryList( sql, new String[]{menuId} );
        if( ds!=null && ds.size()>0 ) {
            IData data = ds.first();
            return data!=null ? data.getString("RIGHT_CODE") : null;
        } else {
            return null;
        }
    }

}
