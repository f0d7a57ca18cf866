/*
 * Backs the staff login and security checks by reading staff and password rows, reading per-area
 * login settings from the system parameter table, matching an IP address against terminal address
 * ranges, and writing lock and failed-login entries into the rights log. Most lookups put column
 * values into an IData and pass it to queryListByCodeCodeParser with a table name and statement
 * name, then return the first row, a list or a fallback value. The others run inline SQL through
 * queryList. The two insert methods take a log id from the sequence first, then open their own
 * "sys" async connection, insert, commit and close it.
 */
package com.valvalio.biz.bean.security;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.bean.BizDAO;
import com.valvalio.biz.seq.LogIDSeq;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.util.Utility;
import com.valvalio.database.dbconn.DBConnection;
import com.valvalio.database.sequence.SequenceFactory;
import com.valvalio.service.session.SessionManager;

import java.sql.PreparedStatement;

/**
 * Extends BizDAO for queryList and queryListByCodeCodeParser, which every read method here goes
 * through.
 */
public class SecurityDAO extends BizDAO
{
	public IData queryStaff(String sStaffId, String sStaffPassWd) throws Exception
	{
		// A null or empty id is reported through Utility.error before any query is built.
		if (sStaffId == null || "".equals(sStaffId))
			Utility.error("查询工号信息,工号不能为空！");

		IData tInparam = new DataMap();
		tInparam.put("STAFF_ID", sStaffId);
		// The lookup is also keyed on the "not dimissioned" tag constant, so the dimission state
		// is part of every staff lookup.
		tInparam.put("DIMISSION_TAG", BizConstants.ORG.STAFF_DIMISSION_TAG_NO);
		// The password is added only when it is non-empty, so a null password looks up by id
		// alone; the getStaff* helpers below pass null for this reason.
		if ((sStaffPassWd != null) && !"".equals(sStaffPassWd))
			tInparam.put("PASSWORD", sStaffPassWd);

		IDataset idsData = queryListByCodeCodeParser("TD_M_STAFF", "SEL_BY_STAFFID_PASSWD", tInparam);
		return (idsData.size() > 0) ? (IData) idsData.get(0) : null;
	}

	public String getStaffEparchyCode(String sStaffId) throws Exception
	{
		// Returns "" when no staff row matches; getStaffSerialNum does the same, while
		// getStaffName returns null.
		IData tStaffInfo = this.queryStaff(sStaffId, null);
		return tStaffInfo != null ? tStaffInfo.getString("EPARCHY_CODE") : "";
	}

	public String getStaffSerialNum(String sStaffId) throws Exception
	{
		IData tStaffInfo = this.queryStaff(sStaffId, null);
		return tStaffInfo != null ? tStaffInfo.getString("SERIAL_NUMBER") : "";
	}

	//获取员工姓名
	public String getStaffName(String sStaffId) throws Exception
	{
		IData tStaffInfo = this.queryStaff(sStaffId, null);
		return tStaffInfo != null ? tStaffInfo.getString("STAFF_NAME") : null;
	}

	public IData getStaffPasswd(String sStaffId) throws Exception
	{
		// Unlike queryStaff, an empty id gives null here rather than an error.
		if (sStaffId == null || "".equals(sStaffId))
			return null;
		StringBuilder tSQL = new StringBuilder();
		// UPDATE_TIME comes back as text in the form YYYY-MM-DD HH24:MI:SS, not as a date value.
		tSQL.append("select STAFF_ID, STAFF_PASSWD, TO_CHAR(UPDATE_TIME, 'YYYY-MM-DD HH24:MI:SS') UPDATE_TIME from TF_M_STAFFPASSWD");
		tSQL.append(" where 1=1 ");
		tSQL.append(" and STAFF_ID = ?");

		IDataset ids = this.queryList(tSQL.toString(), new String[]
		{ sStaffId });
		return ids != null && ids.size() > 0 ? ids.first() : null;
	}

	public String getStaffLogId() throws Exception
	{
		// Both insert methods below use this sequence value as the LOG_ID of their rights-log row.
		return SequenceFactory.nextval("cen1", LogIDSeq.class);
	}

	public IData getStaffLogById(String sStaffId, String sLogId) throws Exception
	{

		StringBuffer tSQL = new StringBuffer();

		if (sStaffId == null || "".equals(sStaffId) || (sLogId == null || "".equals(sLogId)))
			return null;

		// Only open sessions are matched (OUT_TIME is null), newest IN_TIME first, so the first
		// row is the latest open login. The named markers are bound by position from the array, so
		// sLogId must stay before sStaffId.
		tSQL.append("select * from TL_M_STAFFLOG where LOG_ID = :LOG_ID and STAFF_ID = :STAFF_ID and OUT_TIME is null order by IN_TIME desc");

		IDataset dataSet = this.queryList(tSQL.toString(), new String[]
		{ sLogId, sStaffId });
		return dataSet != null && dataSet.size() > 0 ? dataSet.getData(0) : null;

	}

    public IDataset getStaffInTimeStafflog(String staffId, String ipAddr) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        // The hint asks for the IN_TIME index on the log table.
        sql.append("SELECT /*+INDEX(a IDX_TL_M_STAFFLOG_INTIME)*/ STAFF_ID, IN_IP ");
        sql.append(" FROM tl_m_stafflog a ");
        sql.append(" WHERE staff_id =? ");
        sql.append(" AND SUBSTR(IN_IP, 1, DECODE(INSTR(IN_IP,'|'), 0, LENGTH(TRIM(IN_IP)), INSTR(IN_IP,'|')-1)) !=? ");
        sql.append(" AND OUT_TIME  IS NULL ");

        return queryList(sql.toString(), new String[]{staffId, ipAddr});
    }

    /**
     * Looks up the IS_CALL_4A_LOGIN switch for the area, under attribute 1000 with value "1", and
     * returns the matching rows as a list.
     */
    public IDataset isNeed4ALogin(String eparchyCode) throws Exception
	{
		IData params = new DataMap();
		params.put("EPARCHY_CODE", eparchyCode);
		params.put("PARA_ATTR", "1000");
		params.put("PARA_CODE1", "IS_CALL_4A_LOGIN");
		params.put("PARA_CODE2", "0");
		params.put("PARA_VALUE1", "1");
		return this.queryListByCodeCodeParser("TD_S_SYSPARA_DEFLIST", "SEL_BY_PK", params);
	}
	public IDataset get4ALoginAddress() throws Exception
	{
		// No EPARCHY_CODE is supplied here, unlike the area-scoped settings below.
		IData params = new DataMap();
		params.put("PARA_ATTR", "1000");
		params.put("PARA_CODE1", "4A_LOGIN_ADDRESS");
		params.put("PARA_VALUE1", "1");
		return this.queryListByCodeCodeParser("TD_S_SYSPARA_DEFLIST", "SEL_BY_PK", params);
	}
	public IData getStaffPasswdTryCountLimit(String sStaffId, String sStaffEparchyCode) throws Exception
	{
		IData tInparam = new DataMap();
		tInparam.put("PARA_ATTR", "1000");
		tInparam.put("PARA_CODE1", "STAFF_PASSWD_TRY_COUNT_LIMIT");
		tInparam.put("PARA_CODE2", "0");

		IDataset tParaSet = this.queryListByCodeCodeParser("TD_S_SYSPARA_DEFLIST", "SEL_BY_PK", tInparam);
		// Returns the first parameter row, or null when none is configured.
		return tParaSet.size() == 0 ? null : (IData) (tParaSet.get(0));
	}

	/**
	 * 员工密码 SOX 参数配置
	 */
	public IData getStaffPasswdSox(String sStaffId, String sStaffEparchyCode) throws Exception
	{
        IData tInparam = new DataMap();
        tInparam.put("EPARCHY_CODE", sStaffEparchyCode);
        // The SOX setting is read under attribute 2000; the other settings in this class use 1000.
        tInparam.put("PARA_ATTR", "2000");
        tInparam.put("PARA_CODE1", "STAFF_PASSWD_SOX");
        tInparam.put("PARA_CODE2", "0");

        IDataset tParaSet = queryListByCodeCodeParser("TD_S_SYSPARA_DEFLIST", "SEL_BY_PK", tInparam);
        return tParaSet.size() > 0 ? (IData) tParaSet.get(0) : null;
	}

	public IDataset getStaffLoginStaffIdLimit(String sStaffId, String sStaffEparchyCode) throws Exception
	{
		IData tInparam = new DataMap();
		tInparam.put("EPARCHY_CODE", sStaffEparchyCode);
		tInparam.put("PARA_ATTR", "1000");
		tInparam.put("PARA_CODE1", "STAFF_LOGIN_STAFFID_LIMIT");
		tInparam.put("PARA_CODE2", "0");

		// Returns every matching row rather than only the first.
		return this.queryListByCodeCodeParser("TD_S_SYSPARA_DEFLIST", "SEL_BY_PK", tInparam);
	}

	public String getIsIPAddrLimit(String sStaffId, String sStaffEparchyCode) throws Exception
	{
		IData tInparam = new DataMap();
		tInparam.put("EPARCHY_CODE", sStaffEparchyCode);
		tInparam.put("PARA_ATTR", "1000");
		tInparam.put("PARA_CODE1", "IP_ADDR_LIMIT");
		tInparam.put("PARA_CODE2", "0");

		IDataset tParaSet = this.queryListByCodeCodeParser("TD_S_SYSPARA_DEFLIST", "SEL_BY_PK", tInparam);
		if (tParaSet != null && tParaSet.size() > 0)
		{
			IData data = (IData) tParaSet.get(0);

			// With no parameter row the method returns "1". With a row, it returns PARA_VALUE1 as
			// stored, which may be null.
			return (String) data.get("PARA_VALUE1");
		}
		return "1";
	}

	public IData getStaffLoginPasswdTerm(String sStaffId, String sStaffEparchyCode) throws Exception
	{
		IData tInparam = new DataMap();
		tInparam.put("EPARCHY_CODE", sStaffEparchyCode);
		tInparam.put("PARA_ATTR", "1000");
		tInparam.put("PARA_CODE1", "STAFF_PASSWD_OLDDAY_COUNT");
		tInparam.put("PARA_CODE2", "0");

		IDataset tParaSet = this.queryListByCodeCodeParser("TD_S_SYSPARA_DEFLIST", "SEL_BY_PK", tInparam);
		return tParaSet.size() == 0 ? null : (IData) (tParaSet.get(0));
	}

	public String getIsStaffPasswdExplock(String sStaffId, String sStaffEparchyCode) throws Exception
	{
		IData tInparam = new DataMap();
		tInparam.put("EPARCHY_CODE", sStaffEparchyCode);
		tInparam.put("PARA_ATTR", "1000");
		tInparam.put("PARA_CODE1", "IS_STAFF_PASSWD_EXPLOCK");
		tInparam.put("PARA_CODE2", "0");

		IDataset tParaSet = this.queryListByCodeCodeParser("TD_S_SYSPARA_DEFLIST", "SEL_BY_PK", tInparam);
		if (tParaSet != null && tParaSet.size() > 0)
		{
			IData data = (IData) tParaSet.get(0);
			// There are three outcomes: null when no row exists, "1" when the row has no
			// PARA_VALUE1, and otherwise the stored value.
			return data.getString("PARA_VALUE1", "1");
		}
		return null;
	}

	public String getStaffDefaultPasswd(String sStaffId, String sStaffEparchyCode) throws Exception
	{
		IData tInparam = new DataMap();
		tInparam.put("EPARCHY_CODE", sStaffEparchyCode);
		tInparam.put("PARA_ATTR", "1000");
		tInparam.put("PARA_CODE1", "STAFF_DEFAULT_PASSWD");
		tInparam.put("PARA_CODE2", "0");

		IDataset tParaSet = this.queryListByCodeCodeParser("TD_S_SYSPARA_DEFLIST", "SEL_BY_PK", tInparam);
		if (tParaSet != null && tParaSet.size() > 0)
		{
			IData data = (IData) tParaSet.get(0);
			// The default password is taken from PARA_NAME, not from PARA_VALUE1.
			return data.getString("PARA_NAME");
		}
		return null;
	}

	public String getIsStaffPasswdInitMod(String sStaffId, String sStaffEparchyCode) throws Exception
	{
		IData tInparam = new DataMap();
		tInparam.put("EPARCHY_CODE", sStaffEparchyCode);
		tInparam.put("PARA_ATTR", "1000");
		tInparam.put("PARA_CODE1", "STAFF_INIT_PASSWD_MODFILE");
		tInparam.put("PARA_CODE2", "0");

		IDataset tParaSet = this.queryListByCodeCodeParser("TD_S_SYSPARA_DEFLIST", "SEL_BY_PK", tInparam);
		if (tParaSet != null && tParaSet.size() > 0)
		{
			IData data = (IData) tParaSet.get(0);
			// Both a missing row and a missing value give "0"; getIsValidSimplePasswd behaves the
			// same way.
			return data.getString("PARA_VALUE1", "0");
		}
		return "0";
	}

	public String getIsValidSimplePasswd(String sStaffId, String sStaffEparchyCode) throws Exception
	{
		IData tInparam = new DataMap();
		tInparam.put("EPARCHY_CODE", sStaffEparchyCode);
		tInparam.put("PARA_ATTR", "1000");
		tInparam.put("PARA_CODE1", "IS_VALID_SIMPLEPASSWD");
		tInparam.put("PARA_CODE2", "0");

		IDataset tParaSet = this.queryListByCodeCodeParser("TD_S_SYSPARA_DEFLIST", "SEL_BY_PK", tInparam);
		if (tParaSet != null && tParaSet.size() > 0)
		{
			IData data = (IData) tParaSet.get(0);
			return data.getString("PARA_VALUE1", "0");
		}
		return "0";
	}

	public IData getStaffLoginIpaddr(String sIpAddr) throws Exception
	{
		if (sIpAddr == null || "".equals(sIpAddr))
			Utility.error("获取IP端限制：IP不能为空！");

		IData tInparams = new DataMap();
		tInparams.put("IP_ADDR", sIpAddr);
		StringBuffer tSQL = new StringBuffer();
		tSQL.append(" SELECT log_tag,force_tag,area_code,depart_id FROM TF_M_TERMIPADDR");
		tSQL.append(" WHERE net_seg =SUBSTR(:IP_ADDR,INSTR(:IP_ADDR,'.',1,2)+1,INSTR(:IP_ADDR,'.',1,3)-INSTR(:IP_ADDR,'.',1,2)-1)");
		tSQL.append(" AND addr_start <=TO_NUMBER(SUBSTR(:IP_ADDR,INSTR(:IP_ADDR,'.',1,3)+1,20))");
		tSQL.append(" AND addr_end >= TO_NUMBER(SUBSTR(:IP_ADDR,INSTR(:IP_ADDR,'.',1,3)+1,20))");
		// Only ranges whose ip_start and ip_end share the same first two octets are considered.
		tSQL.append(" AND SUBSTR(ip_start, 1, INSTR(ip_start,'.',1,2)) = SUBSTR(ip_end, 1, INSTR(ip_end,'.',1,2))");
		tSQL.append(" AND SUBSTR(ip_start, 1, INSTR(ip_start,'.',1,2)-1) = SUBSTR(:IP_ADDR, 1, INSTR(:IP_ADDR,'.',1,2)-1)");
		// At most one range row is returned, so the first row that Oracle produces wins when
		// ranges overlap.
		tSQL.append(" AND ROWNUM < 2");

		IDataset dataset = queryList(tSQL.toString(), tInparams);
		return dataset.size() == 0 ? null : (IData) (dataset.get(0));
	}

	public IDataset getStaffTermIpAddrs(String sStaffId) throws Exception
	{
		if (sStaffId == null || "".equals(sStaffId))
			Utility.error("获取员工IP限制：工号不能为空！");

		IData tInparam = new DataMap();
		tInparam.put("STAFF_ID", sStaffId);
		return this.queryListByCodeCodeParser("TF_M_STAFFTERMIPADDR", "SEL_BY_STAFF", tInparam);
	}

	/**
	 * @return 工号的锁定日志，null 表示无锁定
	 */
	public IData getStaffSysLockLogs(String sStaffId) throws Exception
	{
		if (sStaffId == null || "".equals(sStaffId))
			Utility.error("查询工号锁定日志，工号不能为空！");

		IData tInparam = new DataMap();
		// These keys (STAFF_UNLOG_FLAG, S, 7000, use tag 2) are the same values that
		// privateStaffSysLock writes at parameters 1, 3, 6 and 16.
		tInparam.put("RIGHT_CODE", "STAFF_UNLOG_FLAG");
		tInparam.put("OPERED_STAFF_ID", sStaffId);
		tInparam.put("RIGHT_ATTR", "S");
		tInparam.put("RIGHT_TYPE", "7000");
		tInparam.put("USE_TAG", "2");

		IDataset dataset = queryListByCodeCodeParser("TL_M_RIGHTLOG", "SEL_BY_LOCK", tInparam);
		return dataset.size() == 0 ? null : (IData) (dataset.get(0));
	}

	/**
	 * 记录员工登录锁定日志
	 */
	public void privateStaffSysLock(String sStaffId, String sStaffEparchyCode, String ipAddr, String mac) throws Exception
	{
		StringBuffer tSQL = new StringBuffer();
		tSQL.append("INSERT INTO tl_m_rightlog(right_code,opered_staff_id,");
		tSQL.append("right_attr,log_id,oper_type,right_type,role_code,area_code,oper_staff_id,oper_depart_id,oper_date,right_class,oper_special,extend_value1,extend_value2,rsvalue1,rsvalue2,use_tag,times,start_date,end_date,rsrv_str1,rsrv_str2,rsrv_str3,rsrv_str4,rsrv_str5,remark) ");
		// There are 25 placeholders. oper_date is SYSDATE and extend_value2 is a literal 0, so
		// after parameter 10 the order runs right_class, oper_special, extend_value1, then
		// rsvalue1 onward. Adding a column means renumbering every setString after it.
		tSQL.append(" VALUES(?,?,?,?,?,?,?,?,?,?,SYSDATE,?,?,?,0,?,?,?,?,?,?,?,?,?,?,?,?)");
		// The log id is drawn before the connection is opened, so a failed sequence call leaves no
		// connection to close.
		String lLogId = this.getStaffLogId();
		// The row is written and committed on this separate "sys" connection, which this method
		// closes.
		DBConnection tCon = SessionManager.getInstance().getAsyncConnection("sys");
		PreparedStatement tStat = null;
		int iResult;
		try {
			tStat = tCon.prepareStatement(tSQL.toString());
			tStat.setString(1, "STAFF_UNLOG_FLAG");
			tStat.setString(2, sStaffId);
			tStat.setString(3, "S");
			tStat.setString(4, lLogId);
			tStat.setString(5, "0");
			tStat.setString(6, "7000");
			tStat.setString(7, null);
			tStat.setString(8, sStaffEparchyCode);
			tStat.setString(9, sStaffId);
			tStat.setString(10, "");
			tStat.setString(11, "");
			tStat.setString(12, "");
			tStat.setString(13, "");
			tStat.setString(14, "");
			tStat.setString(15, "");
			tStat.setString(16, "2");
			tStat.setString(17, "1");
			tStat.setString(18, null);
			tStat.setString(19, null);
			// Parameters 20 and 22 are rsrv_str1 and rsrv_str3, so here the MAC lands in
			// rsrv_str3. The fail log stores it in rsrv_str2.
			tStat.setString(20, ipAddr);
			tStat.setString(21, "");
			tStat.setString(22, mac);
			tStat.setString(23, "");
			tStat.setString(24, "");
			tStat.setString(25, "[员工登录锁定]");
			iResult = tStat.executeUpdate();
			tCon.commit();
		} finally {
			// The statement is closed before the connection. If executeUpdate throws, the
			// exception leaves the method after this cleanup, and the row-count check below is
			// never reached.
			if (tStat != null)
				tStat.close();
			tCon.close();
		}
		// A zero row count is reported through Utility.error even though the commit has already
		// run.
		if (iResult == 0)
			Utility.error("员工登录锁定：记录日志插入0条！");
	}

	public void createStaffFailLoginLog(String sStaffId, String sStaffEparchyCode, String ipAddr, String mac)
			throws Exception
	{
		// Whitespace-only ids are also rejected here, because the id is trimmed first.
		if (sStaffId == null || sStaffId.trim().length() == 0)
			Utility.error("员工违反IP绑定登录锁定：工号不能为空！");

		StringBuffer tSQL = new StringBuffer();
		tSQL.append("INSERT INTO tl_m_rightlog(right_code,opered_staff_id,");
		tSQL.append("right_attr,log_id,oper_type,right_type,role_code,area_code,oper_staff_id,oper_depart_id,oper_date,right_class,oper_special,extend_value1,extend_value2,rsvalue1,rsvalue2,use_tag,times,start_date,end_date,rsrv_str1,rsrv_str2,rsrv_str3,rsrv_str4,rsrv_str5,remark) ");
		// The literal 0 sits one slot earlier than in privateStaffSysLock, as extend_value1.
		// Parameter 13 is therefore extend_value2 and the later positions stay aligned with the
		// lock insert.
		tSQL.append(" VALUES(?,?,?,?,?,?,?,?,?,?,SYSDATE,?,?,0,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		String lLogId = this.getStaffLogId();
		DBConnection tCon = SessionManager.getInstance().getAsyncConnection("sys");
		PreparedStatement tStat = null;
		int iResult;
		try {
			tStat = tCon.prepareStatement(tSQL.toString());

			tStat.setString(1, "SYS_LOGIN_FAIL_LOG");
			tStat.setString(2, sStaffId);
			tStat.setString(3, "S");
			tStat.setString(4, lLogId);
			tStat.setString(5, "0");
			// This records right code SYS_LOGIN_FAIL_LOG with type 9900 and an empty use tag, so
			// it carries none of the lock keys that getStaffSysLockLogs passes.
			tStat.setString(6, "9900");
			tStat.setString(7, null);
			tStat.setString(8, sStaffEparchyCode);
			tStat.setString(9, sStaffId);
			tStat.setString(10, "");
			tStat.setString(11, "");
			tStat.setString(12, "");
			tStat.setString(13, "");
			tStat.setString(14, "");
			tStat.setString(15, "");
			tStat.setString(16, "");
			tStat.setString(17, "1");
			tStat.setString(18, null);
			tStat.setString(19, null);
			tStat.setString(20, ipAddr);// rsrv_str1=ipaddr
			tStat.setString(21, mac);// rsrv_str2=mac
			tStat.setString(22, "");
			// Parameter 23 is rsrv_str4, holding the illegal-IP note.
			tStat.setString(23, "非法登陆IP！");

			tStat.setString(24, "");
			tStat.setString(25, "[员工登录锁定]");
			iResult = tStat.executeUpdate();
			tCon.commit();
		} finally {
			if (tStat != null)
				tStat.close();
			tCon.close();
		}
		if (iResult == 0)
			Utility.error("员工违反IP绑定登录锁定：记录日志插入0条！");
	}

	public IData getStaffLoginDate(String sStaffId) throws Exception
	{
		if (sStaffId == null || "".equals(sStaffId))
			Utility.error("获取员工登录时间限制设置：工号不能为空！");

		IData tInparams = new DataMap();
		tInparams.put("STAFF_ID", sStaffId);
		IDataset tParaSet = this.queryListByCodeCodeParser("TF_M_STAFFDATETIME", "SEL_BY_STAFFID", tInparams);
		// Returns the staff's first login time-window row, or null when none is set.
		return tParaSet.size() == 0 ? null : (IData) (tParaSet.get(0));
	}

    /**
     * 判断工号是否为初始密码
     */
    public boolean isStaffInitPasswd(String staffId) throws Exception {
        StringBuffer sql = new StringBuffer(300);
        sql.append("SELECT B.OPERED_STAFF_ID, B.RSRV_STR1, C.STAFF_PASSWD, B.TIMES");
        sql.append("  FROM TL_M_RIGHTLOG B, TF_M_STAFFPASSWD C");
        sql.append(" WHERE B.RIGHT_CODE = 'STAFF_PASSWD_COUNT'");
        sql.append("   AND B.RIGHT_ATTR = 'S'");
        sql.append("   AND B.RIGHT_TYPE = '6000'");
        sql.append("   AND B.OPERED_STAFF_ID = ?");
        // Only the STAFF_PASSWD_COUNT log row with the highest TIMES for this staff is compared.
        // For example, with rows at TIMES 1, 2 and 3, only the row at 3 counts. With no rows, NVL
        // gives 0 and nothing matches.
        sql.append("   AND B.TIMES = (SELECT NVL(MAX(A.TIMES), 0) TIMES");
        sql.append("                    FROM TL_M_RIGHTLOG A");
        sql.append("                   WHERE A.RIGHT_CODE = 'STAFF_PASSWD_COUNT'");
        sql.append("                     AND A.RIGHT_ATTR = 'S'");
        sql.append("                     AND A.RIGHT_TYPE = '6000'");
        sql.append("                     AND A.OPERED_STAFF_ID = ?)");
        sql.append("   AND C.STAFF_ID = ?");
        // A row is returned only when that latest entry's RSRV_STR1 equals the staff's current
        // STAFF_PASSWD.
        sql.append("   AND C.STAFF_PASSWD = B.RSRV_STR1");
        // The staff id is bound three times, once for each of the three placeholders.
        IDataset result = queryList(sql.toString(), new String[]{staffId, staffId, staffId});
        // The result is false when the latest entry matches the stored password. It is true
        // otherwise, including for a staff with no such log rows.
        if (result != null && result.size() > 0) {
            return false;
        }
        return true;
    }
}
