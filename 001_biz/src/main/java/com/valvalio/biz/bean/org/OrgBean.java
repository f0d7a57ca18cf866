/*
 * Exposes read-only lookups of areas, departments, staff and staff grants for the current
 * session's subsystem, delegating each query to an OrgDAO. Every method builds a fresh DAO per
 * call, and picks its database route from the group of the visit's subsystem code. Most methods
 * use the "sys" route, while staff grants use "common". No state is kept between calls, so the
 * methods can be called in any order.
 */
package com.valvalio.biz.bean.org;

import com.valvalio.biz.bean.BizBean;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.database.config.DBRouteCfg;
import com.valvalio.database.dao.DAOManager;

public class OrgBean extends BizBean
{

    public OrgBean()
    {
    }

    public IData queryArea(String area_code)
        throws Exception
    {
        // The route is resolved on every call: the visit's subsystem code selects a route group,
        // then the named route within it. The same lookup is repeated in each method below, so a
        // routing change must be made in each one.
        OrgDAO dao = DAOManager.createDAO(OrgDAO.class, DBRouteCfg.getRoute(DBRouteCfg.getGroup(getVisit().getSubSysCode()), "sys"));
        IData param = new DataMap();
        // queryByPK receives only this one-entry map, so the key must match the primary-key column
        // of TD_M_AREA.
        param.put("AREA_CODE", area_code);
        return dao.queryByPK("TD_M_AREA", param);
    }

    public IDataset queryAreas(String area_code)
        throws Exception
    {
        OrgDAO dao = DAOManager.createDAO(OrgDAO.class, DBRouteCfg.getRoute(DBRouteCfg.getGroup(getVisit().getSubSysCode()), "sys"));
        return dao.queryAreas(area_code);
    }

    public IDataset queryAreasByParent(String area_code)
        throws Exception
    {
        OrgDAO dao = DAOManager.createDAO(OrgDAO.class, DBRouteCfg.getRoute(DBRouteCfg.getGroup(getVisit().getSubSysCode()), "sys"));
        return dao.queryAreasByParent(area_code);
    }

    public IDataset queryAreasByGrant(String grants)
        throws Exception
    {
        OrgDAO dao = DAOManager.createDAO(OrgDAO.class, DBRouteCfg.getRoute(DBRouteCfg.getGroup(getVisit().getSubSysCode()), "sys"));
        return dao.queryAreasByGrant(grants);
    }

    public IData queryDept(String depart_id)
        throws Exception
    {
        OrgDAO dao = DAOManager.createDAO(OrgDAO.class, DBRouteCfg.getRoute(DBRouteCfg.getGroup(getVisit().getSubSysCode()), "sys"));
        IData param = new DataMap();
        // As in queryArea, the single key must match the primary-key column of TD_M_DEPART.
        param.put("DEPART_ID", depart_id);
        return dao.queryByPK("TD_M_DEPART", param);
    }

    public IDataset queryDeptsByParent(String mode, String parent_id, String check_dept_kind)
        throws Exception
    {
        OrgDAO dao = DAOManager.createDAO(OrgDAO.class, DBRouteCfg.getRoute(DBRouteCfg.getGroup(getVisit().getSubSysCode()), "sys"));
        return dao.queryDeptsByParent(mode, parent_id, check_dept_kind);
    }

    public IDataset queryDeptsByParent(String mode, String parent_id)
        throws Exception
    {
        // Defaults check_dept_kind to the string "false", which reaches the DAO unchanged.
        return queryDeptsByParent(mode, parent_id, "false");
    }

    public IDataset queryDeptsByGrant(String grants)
        throws Exception
    {
        OrgDAO dao = DAOManager.createDAO(OrgDAO.class, DBRouteCfg.getRoute(DBRouteCfg.getGroup(getVisit().getSubSysCode()), "sys"));
        return dao.queryDeptsByGrant(grants);
    }

    public IDataset queryStaffGrants(String grant_class, String grant_type, String grant_to)
        throws Exception
    {
        // This is the only method that uses the "common" route instead of "sys", so grant data is
        // read from a different database than the other organisation data.
        OrgDAO dao = DAOManager.createDAO(OrgDAO.class, DBRouteCfg.getRoute(DBRouteCfg.getGroup(getVisit().getSubSysCode()), "common"));
        return dao.queryStaffGrants(grant_class, grant_type, grant_to);
    }

    public IData getAreaGrantByDeptId(String dept_id)
        throws Exception
    {
        OrgDAO dao = DAOManager.createDAO(OrgDAO.class, DBRouteCfg.getRoute(DBRouteCfg.getGroup(getVisit().getSubSysCode()), "sys"));
        // The staff id is taken from the current visit rather than from a parameter. The result
        // therefore depends on which staff member owns the session.
        return dao.getAreaGrantByDeptId(dept_id, getVisit().getStaffId());
    }

    public IData getAreaByStaffId(String staffId)
        throws Exception
    {
        OrgDAO dao = DAOManager.createDAO(OrgDAO.class, DBRouteCfg.getRoute(DBRouteCfg.getGroup(getVisit().getSubSysCode()), "sys"));
        return dao.getAreaByStaffId(staffId);
    }

    public IDataset queryStaffs(IData param, Pagination pagination)
        throws Exception
    {
        OrgDAO dao = DAOManager.createDAO(OrgDAO.class, DBRouteCfg.getRoute(DBRouteCfg.getGroup(getVisit().getSubSysCode()), "sys"));
        // The filter map and pagination are forwarded as given, and the DAO applies the paging.
        return dao.queryStaffs(param, pagination);
    }
}
