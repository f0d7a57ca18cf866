/*
 * Builds SQL fragments and ranges that limit organisation queries by area, department and customer
 * manager, chosen by the caller's province code and by privileges checked through CheckPriv. Most
 * builders take a comma-separated list of codes and look up each code's frame through StaticUtil.
 * They store each frame in the caller's IData under a numbered bind name such as _AREA_FRAME_1,
 * then return a clause starting with " and " that refers to those names, so the returned text and
 * the same param must be executed together. getManagerOrgSql picks one of these builders from the
 * AREA_CODE, DEPART_ID and CUST_MANAGER_ID entries in param. Granted privileges are read through
 * OrgBean and cached in the memcache named by ORG_CACHE_NAME; the class has only static members
 * and holds no other state.
 */
package com.valvalio.biz.bean.org;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.BizVisit;
import com.valvalio.biz.util.StaticUtil;
import com.valvalio.cache.memcache.MemCacheFactory;
import com.valvalio.cache.memcache.interfaces.IMemCache;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.privm.CheckPriv;
import com.valvalio.service.bean.BeanManager;

import java.util.ArrayList;
import java.util.List;

public class OrgFactory
{
    /**
     * Read once when the class loads, from config key dao.org.cache_name, falling back to
     * common_cache; getGrantPrivsByStaff uses it to find its cache.
     */
    public final static String ORG_CACHE_NAME = GlobalCfg.getProperty("dao.org.cache_name", "common_cache");

    /**
     * The manager SQL in the grant builders writes this same table name literally rather than
     * calling this method.
     */
    public static String getManagerStaff() throws Exception
    {
        return "TF_F_CUST_MANAGER_STAFF";
    }

    public static String getManagerIdByManager() throws Exception
    {
        return "CUST_MANAGER_ID";
    }

    public static String getManagerNameByManager() throws Exception
    {
        return "CUST_MANAGER_NAME";
    }

    /**
     * Expects the manager table to have the alias manager in the enclosing query; the leading "
     * and " lets it be appended straight to a WHERE clause.
     */
    public static String getManagerIdByValidFlag() throws Exception
    {
        return " and manager.VALID_TAG = '1'";
    }

    /**
     * Uses the default alias prefix dept. and, through the next overload, check_dept_kind "false".
     */
    public static String getDepartKindSqlByDepart(BizVisit visit) throws Exception
    {
        return getDepartKindSqlByDepart(visit, "dept.");
    }

    public static String getDepartKindSqlByDepart(BizVisit visit, String prefix) throws Exception
    {
        return getDepartKindSqlByDepart(visit, prefix, "false");
    }

    /**
     * Returns a WHERE fragment that limits DEPART_KIND_CODE by province; a single space means no
     * limit, which happens for YUNN, for XINJ, and for QHAI when check_dept_kind is anything but
     * "false". prefix is pasted in front of the column name, so it must include the trailing dot:
     * prefix "d." in TJIN gives " and d.DEPART_KIND_CODE in ('002', '302', '00Y')". Provinces not
     * listed fall to the single-code filter at the end.
     */
    public static String getDepartKindSqlByDepart(BizVisit visit, String prefix, String check_dept_kind) throws Exception
    {
        String province = visit.getProvinceCode();
        String eparchyCode = visit.getStaffEparchyCode();
        if ("TJIN".equals(province))
        {
            return " and " + prefix + "DEPART_KIND_CODE in ('002', '302', '00Y')";
        }
        else if ("HAIN".equals(province))
        {
            // Only the exact string "true" switches HAIN to the kinds stored for the staff's
            // eparchy; null or any other value uses the fixed two-code list.
            if ("true".equals(check_dept_kind))
            {
                return " and " + prefix + "DEPART_KIND_CODE in (select depart_kind_code from td_m_departkind where eparchy_code= '" + eparchyCode + "')";
            }
            else
            {
                return " and " + prefix + "DEPART_KIND_CODE in ('100','801')";
            }
        }
        else if ("QHAI".equals(province))
        {
            // QHAI reads the flag the other way round from HAIN: "false" filters, and any other
            // value, null included, filters nothing.
            if ("false".equals(check_dept_kind))
            {
                return " and " + prefix + "DEPART_KIND_CODE in ('000', '001', '00Y')";
            }
            else
            {
                return " ";
            }
        }
        else if ("YUNN".equals(province))
        {
            return " ";
        }
        else if ("HNAN".equals(province))
        {
            // Matches kind codes by first character, so '05X' passes but '45X' does not.
            return " and (" + prefix + "DEPART_KIND_CODE like '0%' or " + prefix + "DEPART_KIND_CODE like '1%' or " + prefix + "DEPART_KIND_CODE like '2%' or " + prefix + "DEPART_KIND_CODE like '3%' or " + prefix + "DEPART_KIND_CODE like '9%')";
        }
        else if ("XINJ".equals(province))
        {
            return " ";
        }
        else
        {
            return " and " + prefix + "DEPART_KIND_CODE = '001'";
        }
    }

    /**
     * Returns an ORDER BY list with a leading space and without the keyword; the non-TJIN ordering
     * needs the query to expose EXPAND_NODE and the dept alias.
     */
    public static String getDepartOrderSqlByDepart(BizVisit visit) throws Exception
    {
        if ("TJIN".equals(visit.getProvinceCode()))
        {
            return " dept.ORDER_NO";
        }
        else
        {
            return " EXPAND_NODE desc, dept.DEPART_CODE";
        }
    }

    /**
     * Widens the area to the whole province for HAIN, TJIN and SHXI staff holding ORG_LISTALL;
     * every other case, YUNN included since its branch is empty, returns area_code unchanged.
     */
    public static String getAreaRangeByArea(BizVisit visit, String area_code) throws Exception
    {
        if ("HAIN".equals(visit.getProvinceCode()) || "TJIN".equals(visit.getProvinceCode()) || "SHXI".equals(visit.getProvinceCode()))
        {
            if (CheckPriv.checkPermission(visit.getStaffId(), "ORG_LISTALL", "F"))
            {
                return visit.getProvinceCode();
            }
        }
        else if ("YUNN".equals(visit.getProvinceCode()))
        {
        }
        return area_code;
    }

    /**
     * Only TJIN staff with ORG_LISTALL get the fixed department id shown in place of depart_id.
     */
    public static String getDeptRangeByDept(BizVisit visit, String depart_id) throws Exception
    {
        if ("TJIN".equals(visit.getProvinceCode()) && CheckPriv.checkPermission(visit.getStaffId(), "ORG_LISTALL", "F"))
        {
            return "00001";
        }
        return depart_id;
    }

    /**
     * Returns the distinct GRANT_FROM values as a comma-separated string, in query order. The
     * result is cached per grant class, type and staff (grant_to).
     */
    public static String getGrantPrivsByStaff(BizVisit visit, String grant_class, String grant_type, String grant_to) throws Exception
    {
        // Example: class C, type T and staff S1 give the key GRANT_C_T_S1.
        String cacheKey = "GRANT_" + grant_class + "_" + grant_type + "_" + grant_to;
        String grants = null;
        IMemCache cache = MemCacheFactory.getCache(ORG_CACHE_NAME);
        // Without a cache the query runs on every call; a cached empty string is still a hit,
        // because only null counts as a miss.
        if (cache != null)
        {
            // The cached value is cast to String, so this key must only ever hold the comma string
            // written below.
            Object obj = cache.get(cacheKey);
            if (obj != null)
            {
                grants = (String) obj;
            }
        }
        if (grants != null)
        {
            return grants;
        }

        OrgBean bean = BeanManager.createBean(OrgBean.class);
        IDataset dataset = bean.queryStaffGrants(grant_class, grant_type, grant_to);
        // grtfroms remembers the values already written, so duplicates are dropped and first-seen
        // order is kept; rows R1, R2, R1 give "R1,R2".
        List grtfroms = new ArrayList();
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < dataset.size(); i++)
        {
            String grant_from = (String) dataset.get(i, "GRANT_FROM");
            if (!grtfroms.contains(grant_from))
            {
                if (str.length() > 0)
                {
                    str.append(",");
                }
                str.append(grant_from);
                grtfroms.add(grant_from);
            }
        }
        // No rows give an empty string, which is cached like any other result.
        grants = str.toString();
        if (cache != null)
        {
            cache.set(cacheKey, grants);
        }
        return grants;
    }

    /**
     * Appends hold_obj after the cached grant list, so grants "R1,R2" and hold_obj "H" give
     * "R1,R2,H"; with no grants the result is hold_obj alone.
     */
    public static String getHoldPrivsByStaff(BizVisit visit, String grant_class, String grant_type, String grant_to, String hold_obj) throws Exception
    {
        String grants = getGrantPrivsByStaff(visit, grant_class, grant_type, grant_to);
        if (grants == null || "".equals(grants))
        {
            return hold_obj;
        }
        else
        {
            return grants + "," + hold_obj;
        }
    }

    /**
     * Builds one exists test per area code. For staff it ties bindfield through department to
     * area, and for managers to a manager row; each test matches when the area frame starts with
     * that code's frame. area_code must be non-null because split is called on it. The
     * _AREA_FRAME_n keys are shared with the other area builders, so calling two of them with one
     * param overwrites the earlier values.
     */
    protected static String getAreaSqlByGrant(BizVisit visit, IData param, String area_code, String bindfield, String staff_type) throws Exception
    {
        String[] areas = area_code.split(",");

        // A single code returns a plain " and exists" clause; if staff_type matches neither
        // constant, control falls into the loop below instead.
        if (areas.length == 1)
        {
            param.put("_AREA_FRAME_1", StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[0]));
            if (BizConstants.ORG.STAFF_TYPE_STAFF.equals(staff_type))
            {
                return " and exists (select comarea.AREA_CODE from TD_M_AREA comarea, TD_M_DEPART comdept, TD_M_STAFF comstaff where comarea.AREA_CODE = comdept.AREA_CODE and comdept.DEPART_ID = comstaff.DEPART_ID and comstaff.STAFF_ID = " + bindfield + " and comarea.AREA_FRAME like :_AREA_FRAME_1 || '%')";
            }
            if (BizConstants.ORG.STAFF_TYPE_MANAGER.equals(staff_type))
            {
                return " and exists (select cms.CUST_MANAGER_ID from TF_F_CUST_MANAGER_STAFF cms where cms.CUST_MANAGER_ID = " + bindfield + " and cms.AREA_FRAME like :_AREA_FRAME_1 || '%')";
            }
        }

        StringBuffer sql = new StringBuffer();
        int i = 0;
        // Codes "A1,A2" put _AREA_FRAME_1 and _AREA_FRAME_2 in param and give " and (
        // exists(...:_AREA_FRAME_1...) or  exists(...:_AREA_FRAME_2...))"; each item adds an
        // exists only for the two known staff types.
        while (i < areas.length)
        {
            param.put("_AREA_FRAME_" + (i + 1), StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[i]));
            if (i > 0)
            {
                sql.append(" or ");
            }
            if (BizConstants.ORG.STAFF_TYPE_STAFF.equals(staff_type))
            {
                sql.append(" exists (select comarea.AREA_CODE from TD_M_AREA comarea, TD_M_DEPART comdept, TD_M_STAFF comstaff where comarea.AREA_CODE = comdept.AREA_CODE and comdept.DEPART_ID = comstaff.DEPART_ID and comstaff.STAFF_ID = " + bindfield + " and comarea.AREA_FRAME like :_AREA_FRAME_" + (i + 1) + " || '%')");
            }
            if (BizConstants.ORG.STAFF_TYPE_MANAGER.equals(staff_type))
            {
                sql.append(" exists (select cms.CUST_MANAGER_ID from TF_F_CUST_MANAGER_STAFF cms where cms.CUST_MANAGER_ID = " + bindfield + " and cms.AREA_FRAME like :_AREA_FRAME_" + (i + 1) + " || '%')");
            }
            i++;
        }
        return " and (" + sql + ")";
    }

    /**
     * Same pattern as getAreaSqlByGrant, but it matches DEPART_FRAME of the staff's department or
     * of the manager row, binding _DEPART_FRAME_n.
     */
    protected static String getDepartSqlByGrant(BizVisit visit, IData param, String depart_id, String bindfield, String staff_type) throws Exception
    {
        String[] departs = depart_id.split(",");

        if (departs.length == 1)
        {
            param.put("_DEPART_FRAME_1", StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[0]));
            if (BizConstants.ORG.STAFF_TYPE_STAFF.equals(staff_type))
            {
                return " and exists (select comdept.DEPART_ID from TD_M_DEPART comdept, TD_M_STAFF comstaff where comdept.DEPART_ID = comstaff.DEPART_ID and comstaff.STAFF_ID = " + bindfield + " and comdept.DEPART_FRAME like :_DEPART_FRAME_1 || '%')";
            }
            if (BizConstants.ORG.STAFF_TYPE_MANAGER.equals(staff_type))
            {
                return " and exists (select cms.CUST_MANAGER_ID from TF_F_CUST_MANAGER_STAFF cms where cms.CUST_MANAGER_ID = " + bindfield + " and cms.DEPART_FRAME like :_DEPART_FRAME_1 || '%')";
            }
        }

        StringBuffer sql = new StringBuffer();
        int i = 0;
        while (i < departs.length)
        {
            param.put("_DEPART_FRAME_" + (i + 1), StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[i]));
            if (i > 0)
            {
                sql.append(" or ");
            }
            if (BizConstants.ORG.STAFF_TYPE_STAFF.equals(staff_type))
            {
                sql.append(" exists (select comdept.DEPART_ID from TD_M_DEPART comdept, TD_M_STAFF comstaff where comdept.DEPART_ID = comstaff.DEPART_ID and comstaff.STAFF_ID = " + bindfield + " and comdept.DEPART_FRAME like :_DEPART_FRAME_" + (i + 1) + " || '%')");
            }
            if (BizConstants.ORG.STAFF_TYPE_MANAGER.equals(staff_type))
            {
                sql.append(" exists (select cms.CUST_MANAGER_ID from TF_F_CUST_MANAGER_STAFF cms where cms.CUST_MANAGER_ID = " + bindfield + " and cms.DEPART_FRAME like :_DEPART_FRAME_" + (i + 1) + " || '%')");
            }
            i++;
        }
        return " and (" + sql + ")";
    }

    /**
     * visit and staff_type are not read. One id binds to :CUST_MANAGER_ID, which this method does
     * not put, so the caller's param must already hold that key, as getManagerOrgSql's does.
     * Several ids become an in list: "M1,M2" with bindfield f gives " and f in
     * (:_CUST_MANAGER_ID_1,:_CUST_MANAGER_ID_2)".
     */
    protected static String getManagerSqlByGrant(BizVisit visit, IData param, String manager_id, String bindfield, String staff_type) throws Exception
    {
        String[] managers = manager_id.split(",");

        if (managers.length == 1)
        {
            return " and " + bindfield + " = :CUST_MANAGER_ID";
        }

        StringBuffer sql = new StringBuffer();
        int i = 0;
        while (i < managers.length)
        {
            param.put("_CUST_MANAGER_ID_" + (i + 1), managers[i]);
            sql.append(":_CUST_MANAGER_ID_" + (i + 1));
            // Adds a comma between items but not after the last.
            if (i != managers.length - 1)
            {
                sql.append(",");
            }
            i++;
        }
        return " and " + bindfield + " in (" + sql + ")";
    }

    /**
     * Here bindfield holds an area code itself, so each exists joins only TD_M_AREA.
     */
    public static String getAreaSqlByOrg(BizVisit visit, IData param, String area_code, String bindfield) throws Exception
    {
        String[] areas = area_code.split(",");

        if (areas.length == 1)
        {
            param.put("_AREA_FRAME_1", StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[0]));
            return " and exists (select comarea.AREA_CODE from TD_M_AREA comarea where comarea.AREA_CODE = " + bindfield + " and comarea.AREA_FRAME like :_AREA_FRAME_1 || '%')";
        }

        StringBuffer sql = new StringBuffer();
        int i = 0;
        while (i < areas.length)
        {
            param.put("_AREA_FRAME_" + (i + 1), StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[i]));
            if (i > 0)
            {
                sql.append(" or ");
            }
            sql.append(" exists (select comarea.AREA_CODE from TD_M_AREA comarea where comarea.AREA_CODE = " + bindfield + " and comarea.AREA_FRAME like :_AREA_FRAME_" + (i + 1) + " || '%')");
            i++;
        }
        return " and (" + sql + ")";
    }

    /**
     * bindfield holds a department id, matched directly against TD_M_DEPART.
     */
    public static String getDepartSqlByOrg(BizVisit visit, IData param, String depart_id, String bindfield) throws Exception
    {
        String[] departs = depart_id.split(",");

        if (departs.length == 1)
        {
            param.put("_DEPART_FRAME_1", StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[0]));
            return " and exists (select comdept.DEPART_ID from TD_M_DEPART comdept where comdept.DEPART_ID = " + bindfield + " and comdept.DEPART_FRAME like :_DEPART_FRAME_1 || '%')";
        }

        StringBuffer sql = new StringBuffer();
        int i = 0;
        while (i < departs.length)
        {
            param.put("_DEPART_FRAME_" + (i + 1), StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[i]));
            if (i > 0)
            {
                sql.append(" or ");
            }
            sql.append(" exists (select comdept.DEPART_ID from TD_M_DEPART comdept where comdept.DEPART_ID = " + bindfield + " and comdept.DEPART_FRAME like :_DEPART_FRAME_" + (i + 1) + " || '%')");
            i++;
        }
        return " and (" + sql + ")";
    }

    /**
     * tag "1" reads condition as department ids and repeats the four-argument overload. Any other
     * tag, null included, reads condition as area codes and keeps departments whose area frame
     * starts with each code's frame.
     */
    public static String getDepartSqlByOrg(BizVisit visit, IData param, String condition, String tag, String bindfield) throws Exception
    {
        if ("1".equals(tag))
        {
            String[] departs = condition.split(",");

            if (departs.length == 1)
            {
                param.put("_DEPART_FRAME_1", StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[0]));
                return " and exists (select comdept.DEPART_ID from TD_M_DEPART comdept where comdept.DEPART_ID = " + bindfield + " and comdept.DEPART_FRAME like :_DEPART_FRAME_1 || '%')";
            }

            StringBuffer sql = new StringBuffer();
            int i = 0;
            while (i < departs.length)
            {
                param.put("_DEPART_FRAME_" + (i + 1), StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[i]));
                if (i > 0)
                {
                    sql.append(" or ");
                }
                sql.append(" exists (select comdept.DEPART_ID from TD_M_DEPART comdept where comdept.DEPART_ID = " + bindfield + " and comdept.DEPART_FRAME like :_DEPART_FRAME_" + (i + 1) + " || '%')");
                i++;
            }
            return " and (" + sql + ")";
        }
        else
        {
            String[] areas = condition.split(",");

            if (areas.length == 1)
            {
                param.put("_AREA_FRAME_1", StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[0]));
                return " and exists (select comdept.DEPART_ID from TD_M_DEPART comdept,TD_M_AREA comarea  where comdept.AREA_CODE = comarea.AREA_CODE and comdept.DEPART_ID = " + bindfield + " and comarea.AREA_FRAME like :_AREA_FRAME_1 || '%')";
            }

            StringBuffer sql = new StringBuffer();
            int i = 0;
            while (i < areas.length)
            {
                param.put("_AREA_FRAME_" + (i + 1), StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[i]));
                if (i > 0)
                {
                    sql.append(" or ");
                }
                sql.append(" exists (select comdept.DEPART_ID from TD_M_DEPART comdept ,TD_M_AREA comarea  where comdept.AREA_CODE = comarea.AREA_CODE and comdept.DEPART_ID = " + bindfield + " and comarea.AREA_FRAME like :_AREA_FRAME_" + (i + 1) + " || '%')");
                i++;
            }
            return " and (" + sql + ")";
        }
    }

    /**
     * bindfield is compared with the frame prefix directly, so it must name an area frame column,
     * not an area code.
     */
    public static String getAreaSqlByFrame(BizVisit visit, IData param, String area_code, String bindfield) throws Exception
    {
        String[] areas = area_code.split(",");

        if (areas.length == 1)
        {
            param.put("_AREA_FRAME_1", StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[0]));
            return " and " + bindfield + " like :_AREA_FRAME_1 || '%'";
        }

        StringBuffer sql = new StringBuffer();
        int i = 0;
        while (i < areas.length)
        {
            param.put("_AREA_FRAME_" + (i + 1), StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[i]));
            if (i > 0)
            {
                sql.append(" or ");
            }
            sql.append(" " + bindfield + " like :_AREA_FRAME_" + (i + 1) + " || '%'");
            i++;
        }
        return " and (" + sql + ")";
    }

    /**
     * Like getAreaSqlByFrame, but bindfield names a department frame column.
     */
    public static String getDepartSqlByFrame(BizVisit visit, IData param, String depart_id, String bindfield) throws Exception
    {
        String[] departs = depart_id.split(",");

        if (departs.length == 1)
        {
            param.put("_DEPART_FRAME_1", StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[0]));
            return " and " + bindfield + " like :_DEPART_FRAME_1 || '%'";
        }

        StringBuffer sql = new StringBuffer();
        int i = 0;
        while (i < departs.length)
        {
            param.put("_DEPART_FRAME_" + (i + 1), StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[i]));
            if (i > 0)
            {
                sql.append(" or ");
            }
            sql.append(" " + bindfield + " like :_DEPART_FRAME_" + (i + 1) + " || '%'");
            i++;
        }
        return " and (" + sql + ")";
    }

    /**
     * Checks rights in order: province-wide rights return the province code, eparchy-level rights
     * return the staff's eparchy code, and the third group tries a frame segment before falling
     * back to the city code or null.
     */
    public static String getRootAreaByGrant(BizVisit visit) throws Exception
    {
        String staffId = visit.getStaffId();
        if (CheckPriv.checkPermission(staffId, "ORG_LISTALL", "F") || CheckPriv.checkPermission(staffId, "ORG_LIST_AREA_10", "F"))
        {
            return visit.getProvinceCode();
        }
        else if (CheckPriv.checkPermission(staffId, "ORG_LIST_EPARCHY", "F") || CheckPriv.checkPermission(staffId, "ORG_LIST_AREA_20", "F"))
        {
            return visit.getStaffEparchyCode();
        }
        // only ORG_LIST_AREA_40 among these rights falls through to the department's granted area
        else if (CheckPriv.checkPermission(staffId, "ORG_LISTALL", "F") || CheckPriv.checkPermission(staffId, "ORG_LIST_AREA", "F") || CheckPriv.checkPermission(staffId, "ORG_LIST_AREA_20", "F") || CheckPriv.checkPermission(staffId, "ORG_LIST_AREA_30", "F") || !CheckPriv.checkPermission(staffId, "ORG_LIST_AREA_40", "F"))
        {
            // A level of 20 would give 2; since getAreaLevelByGrant returns 0, area_level is 0 and
            // the frame slice is skipped.
            int area_level = getAreaLevelByGrant(visit) / 10;
            if (area_level != 0)
            {
                String area_frame = StaticUtil.getStaticValueDataSource(visit, "sys", "TD_M_AREA", "AREA_CODE", "AREA_FRAME", visit.getCityCode());
                // The length check keeps substring in range; level n takes the nth 4-character
                // segment, so level 2 of a 12-character frame gives characters 4 to 8.
                if (area_frame.length() / 4 >= area_level)
                {
                    return area_frame.substring((area_level - 1) * 4, area_level * 4);
                }
            }
            // Without ORG_LIST_AREA this branch returns null, so callers must handle a null root
            // area.
            if (CheckPriv.checkPermission(staffId, "ORG_LIST_AREA", "F"))
            {
                return visit.getCityCode();
            }
            return null;
        }
        else
        {
            OrgBean bean = BeanManager.createBean(OrgBean.class);
            IData root_area = bean.getAreaGrantByDeptId(visit.getDepartId());
            // RSVALUE3 of the department's area grant is the root; with no grant record the city
            // code is used.
            return root_area != null ? root_area.getString("RSVALUE3") : visit.getCityCode();
        }
    }

    /**
     * The method is static, so the call in getRootAreaByGrant always binds to this body, which
     * returns 0 for every visit.
     */
    protected static int getAreaLevelByGrant(BizVisit visit) throws Exception
    {
        return 0;
    }

    /**
     * bindfield is a comma list read by position: index 1 is the department column and index 2 the
     * manager column, so the department and manager paths need at least three entries; index 0 is
     * not read. Missing AREA_CODE, DEPART_ID or CUST_MANAGER_ID entries default to empty strings.
     */
    public static String getManagerOrgSql(BizVisit visit, IData param, String bindfield) throws Exception
    {
        StringBuffer privsql = new StringBuffer();
        String area_code = param.getString("AREA_CODE", "");
        String depart_id = param.getString("DEPART_ID", "");
        String manager_id = param.getString("CUST_MANAGER_ID", "");

        String[] bindStr = bindfield.split(",");
        // ORG_LISTALL holders get their staff id written into param as MGL_CUST_MANAGER_ID for the
        // caller's query; the SQL returned here does not refer to it.
        if (CheckPriv.checkPermission(visit.getStaffId(), "ORG_LISTALL", "F"))
        {
            param.put("MGL_CUST_MANAGER_ID", visit.getStaffId());
        }

        // Priority is manager, then department, then area, so a manager id wins even when a
        // department is also set. An area equal to the province code gives "N", which adds no
        // condition; anything else with no other filter is treated as "A".
        String fetch_type = "";
        if (!"".equals(manager_id))
        {
            fetch_type = "C";
        }
        else if (!"".equals(depart_id))
        {
            fetch_type = "D";
        }
        else if (area_code.equals(visit.getProvinceCode()))
        {
            fetch_type = "N";
        }
        else
        {
            fetch_type = "A";
        }
        if ("C".equals(fetch_type))
        {
            privsql.append(getManagerSqlByGrant(visit, param, manager_id, bindStr[2], ""));
        }

        if ("D".equals(fetch_type))
        {
            privsql.append(getDepartSqlByOrg(visit, param, depart_id, "1", bindStr[1]));
        }

        if ("A".equals(fetch_type))
        {
            // Tag "2" sends the area codes down the department-by-area path, so bindStr[1] is
            // still a department column.
            privsql.append(getDepartSqlByOrg(visit, param, area_code, "2", bindStr[1]));
        }
        return privsql.toString();
    }
}
