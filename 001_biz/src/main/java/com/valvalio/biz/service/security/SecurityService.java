/*
 * Gathers staff login and permission operations. Each method reads keys from the request IData and
 * delegates to a newly created SecurityBean or to CheckPriv, StaffUtil or MessageFactory. It wraps
 * any answer in an IDataset. Nothing is kept between calls; only createStaffLog and logout consult
 * the current visit's staff id. createStaffLog yields the LOGIN_LOG_ID that updateStaffLog
 * requires.
 */
package com.valvalio.biz.service.security;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.bean.security.SecurityBean;
import com.valvalio.biz.message.MessageFactory;
import com.valvalio.biz.service.BizService;
import com.valvalio.biz.util.StaffUtil;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.util.Utility;
import com.valvalio.privm.CheckPriv;
import com.valvalio.service.bean.BeanManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 系统权限管理
 */
public class SecurityService extends BizService {

	/**
	 * Service版本号
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 获取员工详细信息
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public IDataset getStaffInfo(IData param) throws Exception {
		String staffId = param.getString("STAFF_ID");
		String password = param.getString("PASSWORD");
		IDataset ds = new DatasetList();
		SecurityBean bean = BeanManager.createBean(SecurityBean.class);
		IData staff = bean.queryStaff(staffId, password);
		// An empty dataset means the bean found nothing for this id and password pair; otherwise
		// the dataset holds exactly one staff record.
		if (staff != null) {
			ds.add(staff);
		}
		return ds;
	}

	/**
	 * 获取员工密码
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public IDataset getStaffPasswd(IData param) throws Exception {
		String staffId = param.getString("STAFF_ID");
		IDataset ret = new DatasetList();
		// A null or empty STAFF_ID skips the bean and returns an empty dataset.
		if (staffId != null && !"".equals(staffId)) {
			SecurityBean bean = BeanManager.createBean(SecurityBean.class);
			IData passwd = bean.getStaffPasswd(staffId);
			if (passwd != null) {
				ret.add(passwd);
			}
		}
		return ret;
	}

	/**
	 * 强制踢出占用的SESSION
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public IDataset sendForceLogoutMessage(IData param) throws Exception {
		String sessionId = param.getString("SESSION_ID");
		String staffId = param.getString("STAFF_ID");
		String msgContent = param.getString("CONTENT");
		IDataset ret = new DatasetList();
		// Without a staff id nothing is sent and the dataset comes back empty.
		if (staffId != null && !"".equals(staffId)) {
			IData message = new DataMap();
			message.put("TYPE", BizConstants.MESSAGE.MSGTYPE_FORCELOGOUT);
			message.put("TOPIC", "forcelogout");
			if (msgContent != null && !"".equals(msgContent)) {
				message.put("CONTENT", msgContent);
			}
			// The outer map addresses the push: SESSION_ID is included only when non-empty, and
			// the built message travels under CONTENT.
			Map<String, Object> param_ = new HashMap<String, Object>();
			if (sessionId != null && !"".equals(sessionId)) {
				param_.put("SESSION_ID", sessionId);
			}
			param_.put("STAFF_ID", staffId);
			param_.put("CONTENT", message);
			// 调用业务模块进行消息推送
			MessageFactory.sendMessage(param_);
			IData ret_data = new DataMap();
			ret_data.put("TASK_LOG_ID", staffId);
			ret.add(ret_data);
		}
		return ret;
	}

	/**
	 * 检测操作员是否有4A登录权限
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public IDataset check4ALogin(IData param) throws Exception {
		String staffId = param.getString("STAFF_ID");
		String staffEparchyCode = param.getString("STAFF_EPARCHY_CODE");
		boolean is4ALogin = param.getBoolean("IS_4A_LOGIN");
		param.getString("IP_ADDR");
		SecurityBean bean = BeanManager.createBean(SecurityBean.class);
		IDataset dataset = new DatasetList();
		// Login stays allowed unless all three hold: not a 4A login, not a super staff, and the
		// bean says this staff and eparchy need 4A. Example: IS_4A_LOGIN false, ordinary staff,
		// isNeed4ALogin true gives loginRight false.
		boolean loginRight = true;
		if (!is4ALogin) {
			if (!StaffUtil.isSuperStaff(staffId)) {
				// 非4A登录的人员不是超级操作员
				if (bean.isNeed4ALogin(staffId, staffEparchyCode)) {
					loginRight = false;
				}
			}
		}
		IData checkData = new DataMap();
		checkData.put("loginRight", loginRight);
		dataset.add(checkData);
		return dataset;
	}

	/**
	 * 工号登录校验
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public IDataset staffLoginCheck(IData param) throws Exception {
		String staffId = param.getString("STAFF_ID");
		String staffPasswd = param.getString("STAFF_PASSWD");
		param.getString("STAFF_PASSWD_UPTIME");
		String staffEparchyCode = param.getString("STAFF_EPARCHY_CODE");
		String staffSerialNumber = param.getString("STAFF_SERIAL_NUMBER");
		String ipAddr = param.getString("IP_ADDR");
		boolean passwdCheck = param.getBoolean("PASSWD_CHECK");
		boolean isValidStaff = param.getBoolean("IS_VALID_STAFF");
		int realTrycount = param.getInt("REAL_TRY_COUNT");
		boolean hasPasswd = staffPasswd != null && !"".equals(staffPasswd) ? true : false;
		SecurityBean bean = BeanManager.createBean(SecurityBean.class);
		// 1 锁定限制校验
		bean.validStaffLockLimit(staffId);
		// 2 登录重试次数校验
		if (passwdCheck) {
			bean.validStaffPasswdTry(realTrycount, staffId, staffEparchyCode, isValidStaff, ipAddr);
		}
		// 3
		bean.validStaffSerialNum(staffId, staffEparchyCode, staffSerialNumber);
		// 4
		bean.validStaffLoginIpaddr(staffId, staffEparchyCode, ipAddr);
		// 5 登录日期校验
		bean.validStaffLoginDate(staffId);
		String[] r = null;
		IDataset ret = new DatasetList();
		if (r != null) {
			IData d = new DataMap();
			d.put("R_CODE", r[0]);
			d.put("R_INFO", r[1]);
		}
		return ret;
	}

	/**
	 * 员工登出
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public IDataset logout(IData param) throws Exception {
		String staffId = param.getString("STAFF_ID");
		// A missing STAFF_ID falls back to the staff id of the current visit.
		if (staffId == null || "".equals(staffId)) {
			staffId = this.getVisit().getStaffId();
		}
		SecurityBean bean = BeanManager.createBean(SecurityBean.class);
		return new DatasetList();
	}

	/**
	 * 判断是否具备操作权限
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public IDataset hasPriv(IData param) throws Exception {
		String staffId = param.getString("STAFF_ID");
		String privCode = param.getString("PRIV_CODE");
		// RET is a string. It is __false by default or when either input is empty, and __true when
		// CheckPriv grants the code with type F. Otherwise it takes whatever checkFieldPermission
		// returns with argument 1, and a null result maps back to __false.
		String privResult = "__false";
		if (staffId != null && !"".equals(staffId)) {
			if (privCode != null && !"".equals(privCode)) {
				if (CheckPriv.checkPermission(staffId, privCode, "F")) {
					privResult = "__true";
				} else {
					privResult = CheckPriv.checkFieldPermission(staffId, privCode, "1");
				}
				if (null == privResult) {
					privResult = "__false";
				}
			}
		}
		IData ret = new DataMap();
		ret.put("RET", privResult);
		return new DatasetList(ret);
	}

	/**
	 * 员工日志表添加记录
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public IDataset createStaffLog(IData param) throws Exception {
		// The visit's staff id takes precedence; the request's STAFF_ID is read only when the
		// visit has none. If both are empty, Utility.error is called before the bean writes the
		// log.
		String staffId = this.getVisit().getStaffId();

		if (staffId == null || "".equals(staffId)) {
			staffId = param.getString("STAFF_ID", "");
		}

		if (staffId == null || "".equals(staffId)) {
			Utility.error("createStaffLog-> STAFF_ID 不能为空");
		}

		SecurityBean bean = BeanManager.createBean(SecurityBean.class);
		// This id is the key updateStaffLog expects later.
		String log_id = bean.createStaffLog(staffId, param);
		IData result = new DataMap();
		result.put("LOGIN_LOG_ID", log_id);
		return new DatasetList(result);
	}

	/**
	 * 员工日志表进行logout更新
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public IDataset updateStaffLog(IData param) throws Exception {
		String log_id = param.getString("LOGIN_LOG_ID");
		// An empty LOGIN_LOG_ID is reported through Utility.error; on completion the method
		// returns null rather than a dataset.
		if (log_id == null || "".equals(log_id)) {
			Utility.error("updateStaffLog-> LOGIN_LOG_ID 不能为空");
		}
		SecurityBean bean = BeanManager.createBean(SecurityBean.class);
		bean.updateStaffLog(log_id, param);
		return null;
	}

}
