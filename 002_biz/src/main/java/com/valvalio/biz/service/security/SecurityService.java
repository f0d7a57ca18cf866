package com.valvalio.biz.service.security;

import com.valvalio.biz.bean.security.SecurityBean;
import com.valvalio.biz.service.BizService;
import com.valvalio.biz.util.StaffUtil;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.util.Utility;
import com.valvalio.mq.client.produce.AsyncTaskMultiCast;
import com.valvalio.privm.CheckPriv;
import com.valvalio.service.bean.BeanManager;

import java.util.HashMap;
import java.util.Map;

public class SecurityService extends BizService {
    private static final long serialVersionUID = 1L;

    public IDataset getStaffInfo(IData data) throws Exception {
        String staffId = data.getString("STAFF_ID");
        String password = data.getString("PASSWORD");

        IDataset ds = new DatasetList();
        SecurityBean securityBean = (SecurityBean) BeanManager.createBean(SecurityBean.class);
        IData staff = securityBean.queryStaff(staffId, password);
        if (staff != null) {
            ds.add(staff);
        }

        return ds;
    }

    public IDataset getStaffPasswd(IData data) throws Exception {
        String staffId = data.getString("STAFF_ID");

        IDataset ret = new DatasetList();
        // STAFF_ID为空时不报错，返回空结果
        if (staffId != null && !"".equals(staffId)) {
            SecurityBean securityBean = (SecurityBean) BeanManager.createBean(SecurityBean.class);
            IData passwd = securityBean.getStaffPasswd(staffId);
            if (passwd != null) {
                ret.add(passwd);
            }
        }

        return ret;
    }

    public IDataset sendForceLogoutMessage(IData data) throws Exception {
        // 发送消息，通知对象sessionId，工号staffId，消息内容content
        String sessionId = data.getString("SESSION_ID");
        String staffId = data.getString("STAFF_ID");
        String msgContent = data.getString("CONTENT");

        IDataset ret = new DatasetList();
        if (staffId != null && !"".equals(staffId)) {
            IData message = new DataMap();
            message.put("TYPE", "051");
            message.put("TOPIC", "forcelogout");

            if (msgContent != null && !"".equals(msgContent)) {
                message.put("CONTENT", msgContent);
            }

            Map<String, Object> param = new HashMap<String, Object>();
            if (sessionId != null && !"".equals(sessionId)) {
                param.put("SESSION_ID", sessionId);
            }
            param.put("STAFF_ID", staffId);
            param.put("CONTENT", message);
            String taskLogId = AsyncTaskMultiCast.getInstance().sendAsyncTask("1201", param);
            IData ret_data = new DataMap();
            ret_data.put("TASK_LOG_ID", taskLogId);
            ret.add(ret_data);
        }

        return ret;
    }

    public IDataset check4ALogin(IData data) throws Exception {
        String staffId = data.getString("STAFF_ID");
        String staffEparchyCode = data.getString("STAFF_EPARCHY_CODE");

        boolean is4ALogin = data.getBoolean("IS_4A_LOGIN");
        String ipAddr = data.getString("IP_ADDR");
        SecurityBean securityBean = (SecurityBean) BeanManager.createBean(SecurityBean.class);
        IDataset dataset = new DatasetList();
        boolean loginRight = true;

        // ////////////////////////////////////////////////
        // 如果非4A登录，且需要4A登录
        // /////////////////////////////////////////////////
        if (!is4ALogin) {
            if (!StaffUtil.isSuperStaff(staffId)) {
                if (securityBean.isNeed4ALogin(staffId, staffEparchyCode)) {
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
     * 检查工号登陆情况
     * 
     * @param data
     */
    public IDataset staffLoginCheck(IData data) throws Exception {
        String staffId = data.getString("STAFF_ID");
        String staffPasswd = data.getString("STAFF_PASSWD");
        String staffPasswd_uptime = data.getString("STAFF_PASSWD_UPTIME");
        String staffEparchyCode = data.getString("STAFF_EPARCHY_CODE");
        String staffSerialNumber = data.getString("STAFF_SERIAL_NUMBER");
        String ipAddr = data.getString("IP_ADDR");

        boolean passwdCheck = data.getBoolean("PASSWD_CHECK");
        boolean isValidStaff = data.getBoolean("IS_VALID_STAFF");
        int realTrycount = data.getInt("REAL_TRY_COUNT");

        boolean hasPasswd = (staffPasswd != null && !"".equals(staffPasswd)) ? true : false;

        SecurityBean bean = (SecurityBean) BeanManager.createBean(SecurityBean.class);
        // 1. 检查工号锁定
        bean.validStaffLockLimit(staffId);
        // 2. 检查工号密码是否锁定
        if (passwdCheck) {
            bean.validStaffPasswdTry(realTrycount, staffId, staffEparchyCode, isValidStaff, ipAddr);
        }
        // 3. 检查工号登陆的串号
        bean.validStaffSerialNum(staffId, staffEparchyCode, staffSerialNumber);
        // 4. 检查工号登陆的地址
        bean.validStaffLoginIpaddr(staffId, staffEparchyCode, ipAddr);
        // 5. 检查不定时登陆
        bean.validStaffLoginDate(staffId);

        String[] resultCodes = null;

        IDataset ret = new DatasetList();
        if (resultCodes != null) {
            IData resultData = new DataMap();
            resultData.put("R_CODE", resultCodes[0]);
            resultData.put("R_INFO", resultCodes[1]);
        }
        return ret;
    }

    public IDataset logout(IData data) throws Exception {
        String staffId = data.getString("STAFF_ID");
        if (staffId == null || "".equals(staffId)) {
            staffId = getVisit().getStaffId();
        }

        SecurityBean securityBean = (SecurityBean) BeanManager.createBean(SecurityBean.class);
        return new DatasetList();
    }

    public IDataset hasPriv(IData data) throws Exception {
        String staffId = data.getString("STAFF_ID");
        String privCode = data.getString("PRIV_CODE");

        String privResult = "__false";

        if (staffId != null && !"".equals(staffId) && privCode != null && !"".equals(privCode)) {
            // checkPermission方法：检查菜单权限
            if (CheckPriv.checkPermission(staffId, privCode, "F")) {
                privResult = "__true";
            }
            else {// checkFieldPermission方法：如果是字段权限，返回字段权限配置
                privResult = CheckPriv.checkFieldPermission(staffId, privCode, "1");
            }
            if (null == privResult) {
                privResult = "__false";
            }
        }

        IData ret = new DataMap();
        ret.put("RET", privResult);

        return new DatasetList(ret);
    }

    public IDataset createStaffLog(IData data) throws Exception {
        String staffId = getVisit().getStaffId();
        if (staffId == null || "".equals(staffId)) {
            staffId = data.getString("STAFF_ID", "");
        }
        if (staffId == null || "".equals(staffId)) {
            Utility.error("createStaffLog-> STAFF_ID 不能为空");
        }
        SecurityBean bean = (SecurityBean) BeanManager.createBean(SecurityBean.class);
        String log_id = bean.createStaffLog(staffId, data);
        IData result = new DataMap();
        result.put("LOGIN_LOG_ID", log_id);
        return new DatasetList(result);
    }

    public IDataset updateStaffLog(IData data) throws Exception {
        String log_id = data.getString("LOGIN_LOG_ID");
        if (log_id == null || "".equals(log_id)) {
            Utility.error("updateStaffLog-> LOGIN_LOG_ID 不能为空");
        }
        SecurityBean bean = (SecurityBean) BeanManager.createBean(SecurityBean.class);
        bean.updateStaffLog(log_id, data);
        return null;
    }
}
