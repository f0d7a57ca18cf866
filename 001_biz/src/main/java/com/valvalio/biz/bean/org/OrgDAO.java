/*
 * Builds and runs the organisation queries for areas, departments, staff and staff grants. Each
 * query is SQL text plus a bind map, handed to the inherited queryList. Comma-separated codes
 * first pass through getKnownCodes, and only the codes that survive reach the OrgFactory range
 * helpers. Those helpers get the same bind map, so their binds travel with the statement. Null or
 * empty keys get an empty list or null before any query runs. Nothing is kept between calls except
 * the static logger, and each query method fetches the visit for itself.
 */
package com.valvalio.biz.bean.org;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.BizVisit;
import com.valvalio.biz.bean.BizDAO;
import com.valvalio.biz.util.StaticUtil;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.common.util.Utility;
import com.valvalio.database.util.SQLParser;

/**
 * 组织机构数据访问：地域（TD_M_AREA）、部门（TD_M_DEPART）、员工（TD_M_STAFF）和员工授权（TF_M_STAFFGRANT）。<br>
 * Organisation queries. Area and department ranges are matched by frame prefix through the
 * OrgFactory helpers, so a code stands for itself and everything below it. Every value is bound;
 * codes that have no frame are left out, so an unknown code never widens a range.
 */
public class OrgDAO extends BizDAO
{
    /**
     * Used only by getKnownCodes, and only at debug level, to report codes dropped for having no
     * frame.
     */
    private static final transient org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(OrgDAO.class);

    /**
     * Shared select list for queryAreasByParent and queryAreaRange, so both return the same area
     * columns.
     */
    private static final String AREA_COLUMNS = "select area.AREA_CODE, area.AREA_NAME, area.AREA_FRAME, area.AREA_LEVEL, area.PARENT_AREA_CODE, area.USER_AREA_CODE, area.THIS_TAG, area.USE_TAG, area.EXTEND_TAG, area.ORDER_NO";

    /**
     * Sorts by level, then ORDER_NO, with AREA_CODE last as a tie-break, so rows with equal level
     * and ORDER_NO still come back in a fixed order.
     */
    private static final String AREA_ORDER = " order by area.AREA_LEVEL, area.ORDER_NO, area.AREA_CODE";

    /**
     * Used by queryStaffGrants only. getAreaGrantByDeptId writes its own list because it replaces
     * RSVALUE3 with an NVL expression.
     */
    private static final String GRANT_COLUMNS = "select g.GRANT_CLASS, g.GRANT_TYPE, g.GRANT_FROM, g.GRANT_TO, g.GRANT_OPTION, g.RSVALUE1, g.RSVALUE2, g.RSVALUE3, g.START_DATE, g.END_DATE";

    /** 授权在有效期内：开始时间为空或已到，结束时间为空或未到 */
    private static final String GRANT_VALID_DATE = " and (g.START_DATE is null or g.START_DATE <= sysdate) and (g.END_DATE is null or g.END_DATE >= sysdate)";

    public OrgDAO() throws Exception
    {
        super();
    }

    /**
     * 查询地域范围：area_code（可为逗号分隔的多个地域）及其下级的全部有效地域。
     */
    public IDataset queryAreas(String area_code) throws Exception
    {
        // byGrant false makes queryAreaRange match the known codes against AREA_FRAME through
        // getAreaSqlByFrame.
        return queryAreaRange(area_code, false);
    }

    /**
     * 查询直接下级地域（PARENT_AREA_CODE = area_code）。
     */
    public IDataset queryAreasByParent(String area_code) throws Exception
    {
        // Returns before any bind is made, so a null PARENT_AREA_CODE is never sent to the
        // database.
        if (area_code == null || "".equals(area_code))
        {
            return new DatasetList();
        }
        // Seeds the USE_TAG and VALIDFLAG binds that the where clause below refers to.
        IData param = createAreaParam();
        param.put("PARENT_AREA_CODE", area_code);

        StringBuilder sql = new StringBuilder();
        sql.append(AREA_COLUMNS);
        sql.append(" from TD_M_AREA area");
        sql.append(" where area.PARENT_AREA_CODE = :PARENT_AREA_CODE");
        sql.append(" and area.USE_TAG = :USE_TAG");
        sql.append(" and area.VALIDFLAG = :VALIDFLAG");
        // There is no AREA_LEVEL here, unlike AREA_ORDER. Rows sharing this parent are ordered by
        // ORDER_NO, with AREA_CODE breaking ties.
        sql.append(" order by area.ORDER_NO, area.AREA_CODE");
        return queryList(sql.toString(), param);
    }

    /**
     * 查询授权地域：grants 为逗号分隔的地域编码（授权来源 GRANT_FROM），返回这些地域及其下级。
     */
    public IDataset queryAreasByGrant(String grants) throws Exception
    {
        // byGrant true makes queryAreaRange match the known codes against AREA_CODE through
        // getAreaSqlByOrg.
        return queryAreaRange(grants, true);
    }

    /**
     * 有效地域 codes（逗号分隔）及其下级：byGrant 时按授权地域（getAreaSqlByOrg），否则按地域框架（getAreaSqlByFrame）。
     */
    private IDataset queryAreaRange(String codes, boolean byGrant) throws Exception
    {
        BizVisit visit = getVisit();
        // Example: codes "A, ,X", where X has no AREA_FRAME, gives "A". If no code is known the
        // result is null and the method returns an empty list without querying.
        String areas = getKnownCodes(visit, "TD_M_AREA", "AREA_CODE", "AREA_FRAME", codes);
        if (areas == null)
        {
            return new DatasetList();
        }

        IData param = createAreaParam();
        StringBuilder sql = new StringBuilder();
        sql.append(AREA_COLUMNS);
        sql.append(" from TD_M_AREA area");
        sql.append(" where area.USE_TAG = :USE_TAG");
        sql.append(" and area.VALIDFLAG = :VALIDFLAG");
        // The helper gets param, so any binds it adds go into the map queryList receives. Its
        // fragment is appended after the validity conditions and before the ordering.
        sql.append(byGrant ? OrgFactory.getAreaSqlByOrg(visit, param, areas, "area.AREA_CODE")
                : OrgFactory.getAreaSqlByFrame(visit, param, areas, "area.AREA_FRAME"));
        sql.append(AREA_ORDER);
        return queryList(sql.toString(), param);
    }

    /**
     * 按上级查询部门。<br>
     * mode "area"：地域 parent_id 下直属的部门；"dept"：部门 parent_id 的直接下级部门；"manager"：地域
     * parent_id 范围内有有效客户经理的部门。部门类别按省份过滤（check_dept_kind 见
     * OrgFactory.getDepartKindSqlByDepart）；EXPAND_NODE 为 "1" 表示还有下级部门。
     */
    public IDataset queryDeptsByParent(String mode, String parent_id, String check_dept_kind) throws Exception
    {
        // The visit is read before the parent check because every mode below needs it for the
        // OrgFactory helpers.
        BizVisit visit = getVisit();
        if (parent_id == null || "".equals(parent_id))
        {
            return new DatasetList();
        }

        IData param = new DataMap();
        // The same VALIDFLAG bind also serves the EXPAND_NODE subquery built by getDeptColumns, so
        // parent and child rows are held to the same active flag.
        param.put("VALIDFLAG", BizConstants.ORG.DEPT_VALIDFLAG_ACTIVE);
        param.put("PARENT_ID", parent_id);

        StringBuilder sql = new StringBuilder();
        // The kind filter is built with prefix "sub.", so EXPAND_NODE counts only child
        // departments whose kind passes the same check_dept_kind test as the outer rows.
        sql.append(getDeptColumns(OrgFactory.getDepartKindSqlByDepart(visit, "sub.", check_dept_kind)));
        sql.append(" from TD_M_DEPART dept");
        sql.append(" where dept.VALIDFLAG = :VALIDFLAG");
        if (BizConstants.ORG.QUERY_DEPTS_BY_AREA.equals(mode))
        {
            sql.append(" and dept.AREA_CODE = :PARENT_ID");
        }
        else if (BizConstants.ORG.QUERY_DEPTS_BY_DEPT.equals(mode))
        {
            sql.append(" and dept.PARENT_DEPART_ID = :PARENT_ID");
        }
        else if (BizConstants.ORG.QUERY_DEPTS_BY_MANAGER.equals(mode))
        {
            // In manager mode parent_id must be an area with a frame. Otherwise the result is an
            // empty list, and no statement is built around an unknown area.
            if (getKnownCodes(visit, "TD_M_AREA", "AREA_CODE", "AREA_FRAME", parent_id) == null)
            {
                return new DatasetList();
            }
            // 地域为省份时不限范围，否则按地域框架限定部门
            param.put("AREA_CODE", parent_id);
            // The AREA_CODE bind is put into param just above, and this call receives that same
            // map.
            sql.append(OrgFactory.getManagerOrgSql(visit, param, "dept.AREA_CODE,dept.DEPART_ID,manager." + OrgFactory.getManagerIdByManager()));
            // The exists clause keeps a department only when at least one manager row shares its
            // DEPART_FRAME. The validity condition from getManagerIdByValidFlag is appended inside
            // that subquery.
            sql.append(" and exists (select manager." + OrgFactory.getManagerIdByManager() + " from " + OrgFactory.getManagerStaff() + " manager");
            sql.append(" where manager.DEPART_FRAME = dept.DEPART_FRAME" + OrgFactory.getManagerIdByValidFlag() + ")");
        }
        else
        {
            // Any mode other than the three constants goes to Utility.error, with the mode in the
            // message.
            Utility.error("查询部门的模式不正确：" + mode);
        }
        // The kind filter is applied to the outer dept alias after the mode condition, with the
        // same check_dept_kind used for the subquery.
        sql.append(OrgFactory.getDepartKindSqlByDepart(visit, "dept.", check_dept_kind));
        // "order by" has no trailing space, so the helper's fragment has to start with one.
        sql.append(" order by" + OrgFactory.getDepartOrderSqlByDepart(visit));
        return queryList(sql.toString(), param);
    }

    /**
     * 查询授权部门：grants 为逗号分隔的部门编码（授权来源 GRANT_FROM），返回这些部门及其下级部门。
     */
    public IDataset queryDeptsByGrant(String grants) throws Exception
    {
        BizVisit visit = getVisit();
        // Department codes are filtered on DEPART_FRAME, the same way areas are filtered on
        // AREA_FRAME.
        String departs = getKnownCodes(visit, "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", grants);
        if (departs == null)
        {
            return new DatasetList();
        }

        IData param = new DataMap();
        param.put("VALIDFLAG", BizConstants.ORG.DEPT_VALIDFLAG_ACTIVE);

        StringBuilder sql = new StringBuilder();
        // An empty kind fragment means EXPAND_NODE counts every active child department.
        sql.append(getDeptColumns(""));
        sql.append(" from TD_M_DEPART dept");
        sql.append(" where dept.VALIDFLAG = :VALIDFLAG");
        sql.append(OrgFactory.getDepartSqlByOrg(visit, param, departs, "dept.DEPART_ID"));
        sql.append(" order by" + OrgFactory.getDepartOrderSqlByDepart(visit));
        return queryList(sql.toString(), param);
    }

    /**
     * 查询授予员工 grant_to 的有效授权（GRANT_STATE 为生效且在有效期内），按授权来源排序。<br>
     * grant_class（"1" 员工，"2" 客户经理）和 grant_type（授权来源的类别："0" 人员，"1" 部门，"2"
     * 地域）为空时不作限制；grant_to 为空时没有结果。
     */
    public IDataset queryStaffGrants(String grant_class, String grant_type, String grant_to) throws Exception
    {
        // A null or empty grant_to returns an empty list without querying, because GRANT_TO is the
        // one condition the result is keyed on.
        if (grant_to == null || "".equals(grant_to))
        {
            return new DatasetList();
        }
        IData param = new DataMap();
        param.put("GRANT_TO", grant_to);
        param.put("GRANT_CLASS", grant_class);
        param.put("GRANT_TYPE", grant_type);
        param.put("GRANT_STATE", BizConstants.ORG.GRANT_STATE_VALID_YES);

        // The parser is built on param, and the where lines added below refer to binds in that
        // same map.
        SQLParser parser = new SQLParser(param);
        parser.addSQL(GRANT_COLUMNS);
        parser.addSQL(" from TF_M_STAFFGRANT g");
        parser.addSQL(" where g.GRANT_TO = :GRANT_TO");
        parser.addSQL(" and g.GRANT_STATE = :GRANT_STATE");
        parser.addSQL(" and g.GRANT_CLASS = :GRANT_CLASS");
        parser.addSQL(" and g.GRANT_TYPE = :GRANT_TYPE");
        // The date window is checked against the database's sysdate, not the application server's
        // clock.
        parser.addSQL(GRANT_VALID_DATE);
        parser.addSQL(" order by g.GRANT_FROM");
        return queryList(parser, null);
    }

    /**
     * 取员工 staffId 在部门 dept_id 上的有效部门授权；RSVALUE3 为该授权的根地域（未填写时取部门所在地域）。
     * 没有授权时返回 null。
     */
    public IData getAreaGrantByDeptId(String dept_id, String staffId) throws Exception
    {
        // Both ids are required; if either is missing the method returns null with no query.
        if (dept_id == null || "".equals(dept_id) || staffId == null || "".equals(staffId))
        {
            return null;
        }
        IData param = new DataMap();
        param.put("GRANT_TO", staffId);
        param.put("GRANT_FROM", dept_id);
        // Fixed to a staff-class grant whose source is a department, so only department grants are
        // found.
        param.put("GRANT_CLASS", BizConstants.ORG.GRANT_CLASS_STAFF);
        param.put("GRANT_TYPE", BizConstants.ORG.GRANT_TYPE_DEPART);
        param.put("GRANT_STATE", BizConstants.ORG.GRANT_STATE_VALID_YES);

        StringBuilder sql = new StringBuilder();
        sql.append("select g.GRANT_CLASS, g.GRANT_TYPE, g.GRANT_FROM, g.GRANT_TO, g.GRANT_OPTION, g.RSVALUE1, g.RSVALUE2,");
        // Example: a grant with RSVALUE3 null on a department whose AREA_CODE is X comes back with
        // RSVALUE3 = X.
        sql.append(" NVL(g.RSVALUE3, dept.AREA_CODE) RSVALUE3, g.START_DATE, g.END_DATE");
        sql.append(" from TF_M_STAFFGRANT g, TD_M_DEPART dept");
        // This is an inner join, so a grant whose GRANT_FROM matches no TD_M_DEPART row is not
        // returned.
        sql.append(" where g.GRANT_FROM = dept.DEPART_ID");
        sql.append(" and g.GRANT_TO = :GRANT_TO");
        sql.append(" and g.GRANT_FROM = :GRANT_FROM");
        sql.append(" and g.GRANT_CLASS = :GRANT_CLASS");
        sql.append(" and g.GRANT_TYPE = :GRANT_TYPE");
        sql.append(" and g.GRANT_STATE = :GRANT_STATE");
        sql.append(GRANT_VALID_DATE);
        // Only the first row is kept, so the grant with the latest START_DATE wins. In Oracle a
        // descending sort puts null START_DATE first, so an open-start grant comes before dated
        // ones.
        sql.append(" order by g.START_DATE desc");
        IDataset dataset = queryList(sql.toString(), param);
        return dataset.size() > 0 ? dataset.getData(0) : null;
    }

    /**
     * 取员工所在地域（员工的 CITY_CODE 对应的地域），带员工的 STAFF_ID、EPARCHY_CODE；员工不存在时返回 null。
     */
    public IData getAreaByStaffId(String staffId) throws Exception
    {
        // A null or empty id returns null without querying.
        if (staffId == null || "".equals(staffId))
        {
            return null;
        }
        IData param = new DataMap();
        param.put("STAFF_ID", staffId);

        StringBuilder sql = new StringBuilder();
        sql.append("select staff.STAFF_ID, staff.EPARCHY_CODE, area.AREA_CODE, area.AREA_NAME, area.AREA_FRAME, area.AREA_LEVEL,");
        sql.append(" area.PARENT_AREA_CODE, area.USER_AREA_CODE");
        sql.append(" from TD_M_STAFF staff, TD_M_AREA area");
        // This is an inner join on CITY_CODE, so a staff row whose CITY_CODE matches no area also
        // gives null. No USE_TAG or VALIDFLAG filter is applied to the area here.
        sql.append(" where area.AREA_CODE = staff.CITY_CODE");
        sql.append(" and staff.STAFF_ID = :STAFF_ID");
        IDataset dataset = queryList(sql.toString(), param);
        return dataset.size() > 0 ? dataset.getData(0) : null;
    }

    /**
     * 分页查询员工。条件（都可不填）：STAFF_ID（前缀）、STAFF_NAME（包含）、EPARCHY_CODE、
     * DIMISSION_TAG（缺省 "0" 在职）、AREA_CODE（逗号分隔，含下级地域）、DEPART_ID（逗号分隔，含下级部门）、
     * CHECK_DEPT_KIND（给出时按省份的部门类别过滤）。给出的地域或部门都不存在时没有结果。
     */
    public IDataset queryStaffs(IData param, Pagination pagination) throws Exception
    {
        BizVisit visit = getVisit();
        // 复制一份参数，框架绑定值（_AREA_FRAME_n 等）不写回调用者的参数
        IData bind = new DataMap();
        // A null param leaves bind empty, so only the DIMISSION_TAG default below applies.
        if (param != null)
        {
            bind.putAll(param);
        }
        String dimission_tag = bind.getString("DIMISSION_TAG");
        if (dimission_tag == null || "".equals(dimission_tag))
        {
            // With no tag given, the query is limited to staff with the STAFF_DIMISSION_TAG_NO
            // value.
            bind.put("DIMISSION_TAG", BizConstants.ORG.STAFF_DIMISSION_TAG_NO);
        }

        SQLParser parser = new SQLParser(bind);
        parser.addSQL("select staff.STAFF_ID, staff.STAFF_NAME, staff.SEX, staff.DEPART_ID, dept.DEPART_CODE, dept.DEPART_NAME, dept.DEPART_KIND_CODE,");
        parser.addSQL(" staff.CITY_CODE, area.AREA_NAME CITY_NAME, staff.EPARCHY_CODE, staff.JOB_CODE, staff.SERIAL_NUMBER, staff.DIMISSION_TAG");
        parser.addSQL(" from TD_M_STAFF staff");
        // This is an inner join, so staff whose DEPART_ID matches no department row are left out.
        // The left join below keeps staff with no matching area and gives them a null CITY_NAME.
        parser.addSQL(" join TD_M_DEPART dept on dept.DEPART_ID = staff.DEPART_ID");
        parser.addSQL(" left join TD_M_AREA area on area.AREA_CODE = staff.CITY_CODE");
        parser.addSQL(" where staff.DIMISSION_TAG = :DIMISSION_TAG");
        // Prefix match: STAFF_ID "A1" matches "A100". STAFF_NAME on the next line matches anywhere
        // in the name.
        parser.addSQL(" and staff.STAFF_ID like :STAFF_ID || '%'");
        parser.addSQL(" and staff.STAFF_NAME like '%' || :STAFF_NAME || '%'");
        parser.addSQL(" and staff.EPARCHY_CODE = :EPARCHY_CODE");

        String area_code = bind.getString("AREA_CODE");
        if (area_code != null && !"".equals(area_code))
        {
            String areas = getKnownCodes(visit, "TD_M_AREA", "AREA_CODE", "AREA_FRAME", area_code);
            if (areas == null)
            {
                // When area codes are given but none is known, "1 = 0" empties the result instead
                // of dropping the filter. Example: AREA_CODE "X" with no frame returns no rows.
                parser.addSQL(" and 1 = 0");
            }
            else
            {
                // The helper gets bind, the parser's own map, so its frame binds reach the
                // statement without touching the caller's param.
                parser.addSQL(OrgFactory.getAreaSqlByGrant(visit, bind, areas, "staff.STAFF_ID", BizConstants.ORG.STAFF_TYPE_STAFF));
            }
        }
        String depart_id = bind.getString("DEPART_ID");
        if (depart_id != null && !"".equals(depart_id))
        {
            String departs = getKnownCodes(visit, "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", depart_id);
            if (departs == null)
            {
                // Same rule as for areas: department codes given but none known means no rows.
                parser.addSQL(" and 1 = 0");
            }
            else
            {
                parser.addSQL(OrgFactory.getDepartSqlByGrant(visit, bind, departs, "staff.STAFF_ID", BizConstants.ORG.STAFF_TYPE_STAFF));
            }
        }
        String check_dept_kind = bind.getString("CHECK_DEPT_KIND");
        // The kind filter is added only when CHECK_DEPT_KIND is given; queryDeptsByParent always
        // calls the helper.
        if (check_dept_kind != null && !"".equals(check_dept_kind))
        {
            parser.addSQL(OrgFactory.getDepartKindSqlByDepart(visit, "dept.", check_dept_kind));
        }
        // Ordering by the key keeps page boundaries stable between calls with the same pagination.
        parser.addSQL(" order by staff.STAFF_ID");
        return queryList(parser, pagination);
    }

    /**
     * 部门查询的字段；EXPAND_NODE 为 "1" 表示有有效下级部门（子查询别名 sub，再加上 sub_kind_sql 的类别条件），
     * 供 OrgFactory.getDepartOrderSqlByDepart 排序。
     */
    private String getDeptColumns(String sub_kind_sql)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("select dept.DEPART_ID, dept.DEPART_CODE, dept.DEPART_NAME, dept.DEPART_KIND_CODE, dept.DEPART_FRAME,");
        sql.append(" dept.AREA_CODE, dept.PARENT_DEPART_ID, dept.ORDER_NO,");
        sql.append(" case when exists (select sub.DEPART_ID from TD_M_DEPART sub where sub.PARENT_DEPART_ID = dept.DEPART_ID and sub.VALIDFLAG = :VALIDFLAG");
        sql.append(sub_kind_sql);
        // The subquery's closing parenthesis comes after sub_kind_sql, so the fragment must be a
        // condition on alias sub, or empty. The caller's map must hold VALIDFLAG, and both callers
        // put it.
        sql.append(") then '1' else '0' end EXPAND_NODE");
        return sql.toString();
    }

    /**
     * Each call returns a fresh map, so binds added by one query's helpers never carry into
     * another query.
     */
    private IData createAreaParam()
    {
        IData param = new DataMap();
        param.put("USE_TAG", BizConstants.ORG.AREA_USE_TAG_YES);
        param.put("VALIDFLAG", BizConstants.ORG.AREA_VALIDFLAG_ACTIVE);
        return param;
    }

    /**
     * 从逗号分隔的编码中取出有框架（frame）的编码，仍以逗号分隔；一个都没有时返回 null。<br>
     * The OrgFactory helpers bind each code's frame and match "frame || '%'"; a missing frame
     * would match every row, so unknown codes are dropped here.
     */
    private String getKnownCodes(BizVisit visit, String table_name, String key, String frame, String codes) throws Exception
    {
        // Null input returns null. An empty string splits into one empty item, which is skipped,
        // so it also ends as null.
        if (codes == null)
        {
            return null;
        }
        StringBuilder known = new StringBuilder();
        String[] items = codes.split(",");
        for (int i = 0; i < items.length; i++)
        {
            // Items are trimmed, so "A, B" is read as the codes A and B.
            String code = items[i].trim();
            if ("".equals(code))
            {
                continue;
            }
            // Looks up the frame column for this code in the given table through StaticUtil, using
            // the "sys" source.
            String value = StaticUtil.getStaticValueDataSource(visit, "sys", table_name, key, frame, code);
            if (value == null || "".equals(value))
            {
                if (log.isDebugEnabled())
                {
                    log.debug(table_name + "中没有" + key + "=" + code + "的" + frame + "，不参与查询");
                }
                continue;
            }
            // A comma is added only between kept codes. Example: "A,X,B" with X unknown gives
            // "A,B". Duplicates are kept, so "A,A" stays "A,A".
            if (known.length() > 0)
            {
                known.append(",");
            }
            known.append(code);
        }
        return known.length() == 0 ? null : known.toString();
    }
}
