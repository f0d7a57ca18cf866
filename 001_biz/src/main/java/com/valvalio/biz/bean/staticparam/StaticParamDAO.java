/*
 * Loads rows from many reference tables and returns them as IDataset lists or a single IData
 * record. Each queryAll method builds a fixed SQL string and passes it to the inherited queryList
 * with an empty parameter array, so nothing is bound. The tables differ only in the columns
 * picked, the row filters and the sort order. queryStatic and queryStatics read TD_S_STATIC by
 * key, and the two queryListByTable overloads build a key/name select over a table and columns the
 * caller names. The class declares no fields, so calls share no state here and may run in any
 * order.
 */
package com.valvalio.biz.bean.staticparam;

import com.valvalio.biz.bean.BizDAO;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;

/**
 * 数据静态表数据缓存时的DAO类
 *
 */
public class StaticParamDAO extends BizDAO 
{
	/**
	 * 查询全部有效静态数据
	 * @return
	 * @throws Exception
	 */
	public IDataset queryAllStaticData() throws Exception {
		StringBuilder sb = new StringBuilder();
		// DATA_ID and DATA_NAME are each selected twice, the second time as VALUE and TEXT, so
		// every row holds the same code and name under both pairs of keys.
		sb.append(" SELECT TYPE_ID, DATA_ID, DATA_ID VALUE, DATA_NAME, DATA_NAME TEXT, PDATA_ID ");
		sb.append(" FROM TD_S_STATIC ");
		// The explicit IS NULL is needed because in SQL NULL <> '0' is not true, so without it
		// rows with no flag would be dropped; only rows flagged '0' are excluded.
		sb.append(" WHERE (VALID_FLAG <> '0' OR VALID_FLAG IS NULL) ");
		// Sorting by TYPE_ID first keeps all entries of one type adjacent, and DATA_ID orders them
		// within the type.
		sb.append(" ORDER BY TYPE_ID, DATA_ID ");
		return queryList(sb.toString(), new String[] {});
	}

	/**
	 * 地區
	 * @return
	 * @throws Exception
	 */
	public IDataset queryAllAreaData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT AREA_CODE, AREA_NAME, USE_TAG, ORDER_NO, USER_AREA_CODE, PARENT_AREA_CODE ");
		sb.append(" FROM TD_M_AREA ");
		// Only areas with USE_TAG = 1 are returned; sorting by PARENT_AREA_CODE places sibling
		// areas next to each other.
		sb.append(" WHERE USE_TAG = 1 ");
		sb.append(" ORDER BY PARENT_AREA_CODE ");
		return queryList(sb.toString(), new String[] {});
	}

	/** 渠道 */
	public IDataset queryAllDepartData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT DEPART_ID, DEPART_NAME, DEPART_CODE, AREA_CODE, PARENT_DEPART_ID, DEPART_KIND_CODE ");
		sb.append(" FROM TD_M_DEPART ");
		// Keeps departments whose VALIDFLAG is 0, the value that the TD_S_STATIC query above
		// excludes.
		sb.append(" WHERE VALIDFLAG = 0 ");
		return queryList(sb.toString(), new String[] {});
	}

	/**
	 * No filter; ordering by SUPER_BANK_CODE groups banks that share a parent code, matching the
	 * codes returned by queryAllSuperBankData.
	 */
	public IDataset queryAllBankData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT BANK_CODE, BANK, EPARCHY_CODE, CITY_CODE, SUPER_BANK_CODE, BANK_INNER_CODE ");
		sb.append(" FROM TD_B_BANK ");
		sb.append(" ORDER BY SUPER_BANK_CODE");
		return queryList(sb.toString(), new String[] {});
	}

	/**
	 * Returns every row in whatever order the database produces, since there is no WHERE or ORDER
	 * BY.
	 */
	public IDataset queryAllSuperBankData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT SUPER_BANK_CODE, SUPER_BANK, UPDATE_STAFF_ID, UPDATE_DEPART_ID ");
		sb.append(" FROM TD_S_SUPERBANK ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllBrandData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT BRAND_CODE, BRAND, START_DATE, END_DATE ");
		sb.append(" FROM TD_S_BRAND ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllVipTypeData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT VIP_TYPE_CODE, VIP_TYPE, UPDATE_STAFF_ID, UPDATE_DEPART_ID ");
		sb.append(" FROM TD_M_VIPTYPE ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllVipClassData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT VIP_TYPE_CODE, CLASS_ID, CLASS_NAME, PRIORITY ");
		sb.append(" FROM TD_M_VIPCLASS ");
		return queryList(sb.toString(), new String[] {});
	}

	/** 客户服务状态 */
	public IDataset queryAllServiceStateData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT SERVICE_ID, STATE_CODE, STATE_NAME, PRIORITY, START_DATE, END_DATE, UPDATE_STAFF_ID, UPDATE_DEPART_ID ");
		sb.append(" FROM TD_S_SERVICESTATE ");
		// Rows are grouped by SERVICE_ID, so the states of one service come out together.
		sb.append(" ORDER BY SERVICE_ID ");
		return queryList(sb.toString(), new String[] {});
	}

	/** 产品信息 */
	public IDataset queryAllProductData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT PRODUCT_ID, PRODUCT_NAME, PRODUCT_MODE, NET_TYPE_CODE, BRAND_CODE, PRODUCT_EXPLAIN, GROUP_BRAND_CODE ");
		sb.append(" FROM TD_B_PRODUCT ");
		sb.append(" ORDER BY PRODUCT_ID ");
		return queryList(sb.toString(), new String[] {});
	}

	/** 用户类型 */
	public IDataset queryAllUserTypeData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT USER_ATTR, USER_TYPE_CODE, USER_TYPE, STOP_FLAG, START_DATE, END_DATE, EPARCHY_CODE ");
		sb.append(" FROM TD_B_USERTYPE ");
		// Only user types with STOP_FLAG = 0 are returned.
		sb.append(" WHERE STOP_FLAG = 0 ");
		return queryList(sb.toString(), new String[] {});
	}

	/** 平台业务 */
	public IDataset queryAllPlatsvcData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT SERVICE_ID, SERVICE_NAME, SP_CODE, BIZ_CODE, BIZ_TYPE_CODE, BIZ_STATE_CODE, SERV_TYPE ");
		sb.append(" FROM TD_B_PLATSVC ");
		return queryList(sb.toString(), new String[] {});
	}

	/** 表TD_S_TAG */
	public IDataset queryAllTagData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT EPARCHY_CODE, TAG_CODE, TAG_NAME, SUBSYS_CODE, TAG_INFO, TAG_CHAR, TAG_NUMBER ");
		sb.append(" FROM TD_S_TAG ");
		// Here USE_TAG = 0 selects the rows, while the area query selects USE_TAG = 1.
		sb.append(" WHERE USE_TAG = 0 ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllResTypeData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT RES_TYPE_CODE, RES_TYPE, UPDATE_STAFF_ID, UPDATE_DEPART_ID");
		sb.append(" FROM TD_S_RESTYPE ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllTradeTypeData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT TRADE_TYPE_CODE, TRADE_TYPE, EPARCHY_CODE, BPM_CODE,INFO_TAG_SET,INTF_TAG_SET,TAG_SET ");
		sb.append(" FROM TD_S_TRADETYPE ");
		return queryList(sb.toString(), new String[] {});
	}

	/* START 产品可选包定义 */

	public IDataset queryAllProductCompData() throws Exception {
		StringBuilder sb = new StringBuilder();
		// Column names such as FORCR_FLAG are sent to the database exactly as written, so they
		// must match the table definition.
		sb.append(" SELECT PRODUCT_ID, RELATION_TYPE_CODE, MIN_MEMBER, MAX_MEMBER, FORCR_FLAG,DEFAULT_FLAG ");
		sb.append(" FROM TD_B_PRODUCT_COMP ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllPackageData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT PACKAGE_ID, PACKAGE_NAME, PACKAGE_TYPE_CODE, PACKAGE_KIND_CODE, PACKAGE_FLAG, MIN_NUMBER, MAX_NUMBER ");
		sb.append(" FROM TD_B_PACKAGE ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllServiceData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT SERVICE_ID, SERVICE_NAME, NET_TYPE_CODE, INTF_MODE, PARENT_TYPE_CODE, SERVICE_MODE, SERVICE_BRAND_CODE ");
		sb.append(" FROM TD_B_SERVICE ");
		return queryList(sb.toString(), new String[] {});
	}

	/* END 产品可选包定义 */

	public IDataset queryAllProductTypeData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT PRODUCT_TYPE_CODE, PRODUCT_TYPE_NAME, PARENT_PTYPE_CODE, CLASS_LEVEL ");
		sb.append(" FROM TD_S_PRODUCT_TYPE ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllRelationData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT RELATION_TYPE_CODE, RELATION_TYPE_NAME, RELATION_KIND ");
		sb.append(" FROM TD_S_RELATION ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllPtypeProductData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT PRODUCT_ID, PRODUCT_TYPE_CODE, START_DATE");
		sb.append(" FROM TD_B_PTYPE_PRODUCT ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllPayModeData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT PAY_MODE_CODE, PAY_MODE, EPARCHY_CODE");
		sb.append(" FROM TD_S_PAYMODE ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllCustCityData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT CITY_CODE, CITY_NAME, CUSTOM_CODE ");
		sb.append(" FROM TD_M_CUSTCITY ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllScoreTypeData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT SCORE_TYPE_CODE, SCORE_TYPE_NAME, UPDATE_STAFF_ID ");
		sb.append(" FROM TD_S_SCORETYPE ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllDiscntData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT DISCNT_CODE, DISCNT_NAME, DISCNT_EXPLAIN, ENABLE_TAG, DEFINE_MONTHS, MONTHS, START_DATE, TAG_SET, EPARCHY_CODE ");
		sb.append(" FROM TD_B_DISCNT ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllInmodeData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT IN_MODE_CODE, IN_MODE, EPARCHY_CODE, START_DATE, END_DATE ");
		sb.append(" FROM TD_S_INMODE ");
		return queryList(sb.toString(), new String[] {});
	}

	public IDataset queryAllRelationRoleData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT RELATION_TYPE_CODE, ROLE_CODE_A, ROLE_CODE_B, ROLE_A, ROLE_B ");
		sb.append(" FROM TD_S_RELATION_ROLE ");
		return queryList(sb.toString(), new String[] {});
	}

	/** 工号权限设置 */
	public IDataset queryAllStaffOperTypeData() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT OPER_TYPE_CODE, OPER_TYPE_NAME, OBJECTID, DEAL_TYPE, ACT_TAG ");
		sb.append(" FROM TD_B_STAFFOPERTYPE ");
		return queryList(sb.toString(), new String[] {});
	}

	/**
	 * 根据属性查询静态表
	 *
	 * @param type_id
	 *            类型ID
	 * @param data_id
	 *            数据ID
	 * @return 数据
	 * @throws Exception
	 */
	public IData queryStatic(String type_id, String data_id) throws Exception {
		// The map carries the two key columns TYPE_ID and DATA_ID for the inherited queryByPK.
		// Unlike queryAllStaticData, no VALID_FLAG filter is applied.
		IData inparam = new DataMap();
		inparam.put("TYPE_ID", type_id);
		inparam.put("DATA_ID", data_id);
		return this.queryByPK("TD_S_STATIC", inparam);
	}

	/**
	 * 查询一类静态表
	 *
	 * @param type_id
	 *            类型ID
	 * @return 数据集
	 * @throws Exception
	 */
	public IDataset queryStatics(String type_id) throws Exception {
		// type_id is passed as a bound parameter. select * returns every column without the
		// VALUE/TEXT aliases, and rows are not filtered by VALID_FLAG.
		return queryList("select * from TD_S_STATIC where TYPE_ID = ? order by TYPE_ID, DATA_ID", new Object[] { type_id });
	}

	/**
	 * 查询任意表
	 *
	 * @param table_name
	 *            表名
	 * @param key
	 *            编码字段
	 * @param name
	 *            名称字段
	 * @return 数据集
	 * @throws Exception
	 */
	public IDataset queryListByTable(String table_name, String key, String name) throws Exception {
		// All three arguments are pasted into the SQL text as given. For example, ("TD_S_PAYMODE",
		// "PAY_MODE_CODE", "PAY_MODE") produces "select PAY_MODE_CODE, PAY_MODE from TD_S_PAYMODE
		// order by PAY_MODE_CODE".
		return queryList("select " + key + ", " + name + " from " + table_name + " order by " + key, new String[] {});
	}

	public IDataset queryListByTable(String table_name, String key, String name, String[] columns, String[] values) throws Exception {
		StringBuffer sb = new StringBuffer();
		// "where 1 = 1" is always true and lets each filter below be appended with the same " and
		// " prefix, whether it is the first one or not.
		sb.append("select ").append(key).append(",").append(name).append(" from ").append(table_name).append(" where 1 = 1");
		// One "= ?" placeholder is added per column name, and values are bound in array order, so
		// values[i] must belong to columns[i]. For example, columns {"EPARCHY_CODE"} gives "...
		// where 1 = 1 and EPARCHY_CODE = ? order by key". An empty columns array leaves the query
		// unfiltered, and a null one throws NullPointerException at columns.length.
		for (int i = 0; i < columns.length; i++) {
			sb.append(" and ").append(columns[i]).append(" = ?");
		}
		sb.append(" order by ").append(key);
		return queryList(sb.toString(), values);
	}

	public IDataset queryAllBizEnvData() throws Exception {
	    // Only parameters whose STATE is 'U' are returned.
	    return this.queryList("SELECT PARAM_NAME, PARAM_VALUE, PARAM_TYPE FROM TD_S_BIZENV WHERE STATE = 'U'", new String[] {});
	}

}
