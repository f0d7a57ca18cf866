/*
 * Answers organisation queries about areas, departments, staff and grant privileges. Keyed lookups
 * delegate to an OrgBean from BeanManager. Range, root-area and grant-privilege lookups instead
 * call static OrgFactory methods with the current visit and wrap the single result under a named
 * key (AREA_RANGE, DEPT_RANGE, GRANT_PRIVS or ROOT_AREA) in a one-row dataset. Only STAFF_ID in
 * getAreaByStaff and AREA_CODE in getAreasByParent are checked as required, and other parameters
 * are passed on as read.
 */
package com.valvalio.biz.service.org;

import com.valvalio.biz.bean.org.OrgBean;
import com.valvalio.biz.bean.org.OrgFactory;
import com.valvalio.biz.service.BizService;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.util.Utility;
import com.valvalio.service.bean.BeanManager;

/**
 * 本类提供方法，根据传入的参数返回结果，结果包括以下的一种或几种：<br>
 * 地市数据， 部门数据，员工数据
 */
public class OrgService extends BizService {

	private static final long serialVersionUID = 1L;

	/**
	 * 输入参数中必须包括STAFF_ID，即员工工号<br>
	 * 本方法返回员工对应的地市信息
	 * @see com.valvalio.biz.bean.org.OrgBean#getAreaByStaffId(String)
	 */
	public IDataset getAreaByStaff(IData data) throws Exception
	{
		String staff_id = data.getString("STAFF_ID");
		if (staff_id == null || "".equals(staff_id))
			Utility.error("参数STAFF_ID不能为空");
		OrgBean bean = BeanManager.createBean(OrgBean.class);
		// Wraps the single area record from the bean into a dataset.
		return new DatasetList(bean.getAreaByStaffId(staff_id));
	}

	/**
	 * 输入参数中包括AREA_CODE，本方法返回该地市的地市范围
	 * @see com.valvalio.biz.bean.org.OrgFactory#getAreaRangeByArea
	 */
	public IDataset getAreaRangeByArea(IData data) throws Exception
	{
		String area_code = data.getString("AREA_CODE");
		IData result = new DataMap();
		// AREA_CODE is not validated here, and whatever getString yields is passed on together
		// with the visit.
		result.put("AREA_RANGE", OrgFactory.getAreaRangeByArea(this.getVisit(),
				area_code));
		return new DatasetList(result);
	}

	/**
	 * 输入条件包括传入的权限（GRANTS），本方法返回和授权相关的地市
	 * @see com.valvalio.biz.bean.org.OrgBean#queryAreasByGrant(String)
	 */
	public IDataset getAreasByGrant(IData data) throws Exception
	{
		String grants = data.getString("GRANTS");
		OrgBean bean = BeanManager.createBean(OrgBean.class);
		// GRANTS is passed as read, and the bean's dataset is returned as is.
		return bean.queryAreasByGrant(grants);
	}

	/**
	 * @see com.valvalio.biz.bean.org.OrgBean#queryAreasByParent(String)
	 */
	public IDataset getAreasByParent(IData data) throws Exception
	{
		String area_code = data.getString("AREA_CODE");
		if (area_code == null || "".equals(area_code))
			Utility.error("AREA_CODE不能为空");
		OrgBean bean = BeanManager.createBean(OrgBean.class);
		return bean.queryAreasByParent(area_code);
	}

	/**
	 * @see com.valvalio.biz.bean.org.OrgFactory#getDeptRangeByDept
	 */
	public IDataset getDeptRangeByDept(IData input) throws Exception
	{
		String depart_id = input.getString("DEPART_ID");
		OrgBean bean = BeanManager.createBean(OrgBean.class);
		IData data = new DataMap();
		// The range is computed from the visit and DEPART_ID without any check on DEPART_ID.
		data.put("DEPT_RANGE", OrgFactory.getDeptRangeByDept(this.getVisit(),
				depart_id));
		return new DatasetList(data);
	}

	/**
	 * @see com.valvalio.biz.bean.org.OrgBean#queryDeptsByGrant(String)
	 */
	public IDataset getDeptsByGrant(IData input) throws Exception
	{
		String grants = input.getString("GRANTS");
		OrgBean bean = BeanManager.createBean(OrgBean.class);
		return bean.queryDeptsByGrant(grants);
	}

	/**
	 * @see com.valvalio.biz.bean.org.OrgBean#queryDeptsByParent(String,String,String)
	 */
	public IDataset getDeptsByParent(IData input) throws Exception
	{
		String mode = input.getString("MODE");
		String parent_id = input.getString("PARENT_ID");
		String check_dept_kind = input.getString("CHECK_DEPT_KIND");
		OrgBean bean = BeanManager.createBean(OrgBean.class);
		// All three values are forwarded unchecked, in the order mode, parent id, department-kind
		// check, matching the bean's parameter order.
		return bean.queryDeptsByParent(mode, parent_id, check_dept_kind);
	}

	public IDataset getGrantPrivsByStaff(IData input) throws Exception
	{
		String grant_class = input.getString("GRANT_CLASS");
		String grant_type = input.getString("GRANT_TYPE");
		String grant_to = input.getString("GRANT_TO");
		// Without GRANT_TO, privileges are looked up for the current staff. GRANT_CLASS and
		// GRANT_TYPE are passed through unchecked.
		if (grant_to == null || "".equals(grant_to)) {
			grant_to = this.getVisit().getStaffId();
		}
		IData data = new DataMap();
		data.put("GRANT_PRIVS", OrgFactory.getGrantPrivsByStaff(this
				.getVisit(), grant_class, grant_type, grant_to));
		return new DatasetList(data);
	}

	/**
	 * 在当前登录信息的权限范围下，返回数据所在的根地市
	 */
	public IDataset getRootAreaByGrant(IData input) throws Exception
	{
		IData data = new DataMap();
		// Reads nothing from the input, so the root area depends only on the visit.
		data.put("ROOT_AREA", OrgFactory.getRootAreaByGrant(this.getVisit()));
		return new DatasetList(data);
	}

	/**
	 * 根据条件分页返回员工信息
	 * @see com.valvalio.biz.bean.org.OrgBean#queryStaffs
	 */
	public IDataset queryStaffs(IData input) throws Exception {
		OrgBean bean = BeanManager.createBean(OrgBean.class);
		// The whole input map serves as query conditions, and the page settings come from
		// getPagination.
		return bean.queryStaffs(input, this.getPagination());
	}
}
