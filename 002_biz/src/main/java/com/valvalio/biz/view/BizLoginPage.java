/*
 * Handles staff sign-in and sign-out for the business pages. The request handler login(cycle)
 * trims and checks STAFF_ID and PASSWORD, then passes them to login(...). That method looks the
 * staff up through the security services, checks department, expiry and province rules, compares
 * the password digest and can run the 4A and login-safety services. On success it calls
 * createVisit, which fills a BizVisit, registers it and sends a login log. A per-session failure
 * counter, kept in the attributes pwdRealTryCount and pwdRealTryStaff, is raised on each failed
 * password check and removed on success, and logout undoes the visit, session and online entry
 * that createVisit set up.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.BizVisit;
import com.valvalio.biz.util.LogUtil;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.biz.view.safe.BizEmptyPrivChecker;
import com.valvalio.common.config.SystemCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.util.MD5Util;
import com.valvalio.service.client.ServiceFactory;
import com.valvalio.sna.SessionFactory;
import com.valvalio.sna.config.SNACfg;
import com.valvalio.web.view.VisitManager;
import com.valvalio.web.view.safe.PrivChecker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.tapestry.IRequestCycle;

/**
 * 提供登录和退出功能
 * 
 */
@PrivChecker(checker = BizEmptyPrivChecker.class)
public class BizLoginPage extends BizPage {

    /**
     * 获取登录IP
     * 
     * @return
     */
    public String getLoginIP() {
        // The IP put into service parameters, the visit and the staff log all comes through this
        // method, so overriding it changes every one of them together.
        return getClientIP();
    }

    /**
     * 登录请求分发器
     * 
     * @param cycle
     */
    @Override
    public void login(IRequestCycle cycle) throws Exception {
        // Form values are trimmed before the empty checks, so a value made only of spaces counts
        // as missing.
        String staffId = this.getParameter("STAFF_ID");
        String passwd = this.getParameter("PASSWORD");

        if (null != staffId)
            staffId = staffId.trim();
        if (null != passwd)
            passwd = passwd.trim();

        if (staffId == null || "".equals(staffId)) {
            pageutil.error("用户名必须填写");
            return;
        }

        if (passwd == null || "".equals(passwd)) {
            pageutil.error("密码必须填写");
            return;
        }

        // Runs the full flow with password checking on, no random code, no login-safety service
        // call and the common (non-4A) login type; the returned data is ignored here.
        login(staffId, passwd, null, true, false, false);

    }

    /**
     * 登出请求分发器
     * 
     * @param cycle
     */
    @Override
    public void logout(IRequestCycle cycle) throws Exception {

        // Delegates to logout(), which returns without doing anything when there is no session.
        logout();
    }

    /**
     * 用户登录 安全校验参数: <br>
     * PASSWD_CHECK: 是否进行密码验证<br>
     * IS_VALID_STAFF: 用户登录是否合法<br>
     * IS_4A_LOGIN: 是否4A接口登录<br>
     * REAL_TRY_COUNT: 真实密码多次登录次数<br>
     * STAFF_EPARCHY_CODE: 缺省业务区 STAFF_PASSWD: 用户密码 STAFF_PASSWD_UPTIME: 密码修改时间
     *
     * @param staffId
     *            用户ID
     * @param passwd
     *            密码
     * @param randomCode
     *            随机验证码
     * @param passwdCheck
     *            用户密码验证
     * @param securityCheck
     *            用户登录合法性验证
     * @param is4ALogin
     *            是否4A接口登录
     * @return 需要从4A登录时返回的数据，否则为null
     */
    protected IData login(String staffId, String passwd, String randomCode, boolean passwdCheck,
            boolean securityCheck, boolean is4ALogin) throws Exception {

        // An existing session is reused; one is created only when a password will be checked,
        // because that is exactly the case where the failure counter below reads and writes
        // session attributes.
        HttpSession session = getSession(false);

        if (session == null && passwdCheck && passwd != null) {
            session = getSession(true);
        }

        // param is shared by every security service call below and grows as the flow goes:
        // STAFF_ID and IP_ADDR first, then the stored password data, then the safety flags.
        IData param = new DataMap();
        param.put("STAFF_ID", staffId);
        param.put("IP_ADDR", this.getLoginIP());

        // 初始化变量
        IData staff = null;
        boolean isValidStaff = false;
        int realTrycount = 0;

        // Callers other than login(cycle) may pass an empty password, so the check is repeated
        // here.
        if (passwdCheck && (passwd == null || "".equals(passwd))) {
            pageutil.abort("密码不能为空");
        }

        if (passwdCheck && passwd != null) {
            String pwdRealTryCount = (String) session.getAttribute("pwdRealTryCount");
            String pwdRealTryStaff = (String) session.getAttribute("pwdRealTryStaff");

            // The counter belongs to one staff in a session, and a different staff id restarts it.
            // Example: staff A fails twice (count "2"), then staff B tries, the count restarts at
            // 0 and B's failure stores "1" with B as the staff.
            if (pwdRealTryCount == null || pwdRealTryStaff == null
                    || !staffId.equalsIgnoreCase(pwdRealTryStaff)) {
                pwdRealTryCount = "0";
            }

            realTrycount = Integer.parseInt(pwdRealTryCount);
        }

        // 获取用户信息
        IDataOutput output = ServiceFactory.call("SYS_Security_GetStaffInfo", createDataInput(param));
        IDataset ds = output.getData();

        // 员工信息
        if (ds == null || ds.size() <= 0) {
            // A missing staff row is reported with the same text as a wrong password.
            pageutil.abort("员工或口令不正确!!");
            return null;
        }
        staff = ds.first();

        // 部门是否有效
        String validflag = staff.getString("VALIDFLAG", "0");
        if (BizConstants.ORG.DEPT_VALIDFLAG_DELETE.equals(validflag)) {
            pageutil.abort("该员工归属的部门已失效");
        }

        // 员工是否已经过期
        String endDate = staff.getString("END_DATE");
        // END_DATE is checked only when present; it is parsed into a timestamp, and the staff is
        // rejected once that moment is earlier than the current time.
        if (endDate != null
                && !"".equals(endDate)
                && TimeUtil.encodeTimestamp(endDate).getTime() < TimeUtil
                        .currentTimeMillis(false)) {
            pageutil.abort("该员工工号已经过期");
        }

        // HNAN省份，部门编码以"Z"开头的员工不能登录
        if ("HNAN".equals(SystemCfg.provinceCode)) {
            String staffDepartCode = staff.getString("DEPART_CODE", "");
            if (staffDepartCode.startsWith("Z")) {
                pageutil.abort("部门为Z开头不能登录");
            }
        }

        // 登录校验
        isValidStaff = true;

        if (passwdCheck) {
            isValidStaff = false;

            IDataOutput out = ServiceFactory.call("SYS_Security_GetStaffPasswd",
                    createDataInput(param));

            // If the password service returns no row, isValidStaff stays false and the attempt is
            // handled as a wrong password.
            if (out != null && out.getData() != null && out.getData().size() > 0) {
                IData passData = out.getData().first();

                String staffPasswd = passData.getString("STAFF_PASSWD", "");

                // The expected value is the hex MD5 of MD5Util.hexdigest_3 of the stored password
                // followed by the random code (empty when null); the submitted passwd must equal
                // it exactly, so the client has to send that digest, not the plain text.
                String md5StaffPasswd = MD5Util.hexdigest(MD5Util.hexdigest_3(staffPasswd)
                        + (randomCode != null ? randomCode : ""));

                if (passwd.equals(md5StaffPasswd)) {
                    isValidStaff = true;
                }

                // The stored password and its update time are added to param so the safety
                // services called later receive them.
                param.put("STAFF_PASSWD", staffPasswd);
                param.put("STAFF_PASSWD_UPTIME", passData.getString("UPDATE_TIME"));
            }
        }

        // Each failed check raises the counter and records which staff it belongs to; the value is
        // stored as a string, matching how it is read back above.
        if (passwdCheck && passwd != null && isValidStaff == false) {
            realTrycount++;
            session.setAttribute("pwdRealTryCount", "" + realTrycount);
            session.setAttribute("pwdRealTryStaff", staffId);
        }

        // 安全检查
        if (securityCheck) {
            // The safety services get the staff's eparchy code and serial number (empty when
            // absent), the three check flags and the current failure count.
            param.put("STAFF_EPARCHY_CODE", staff != null ? staff.getString("EPARCHY_CODE", "") : "");
            param.put("STAFF_SERIAL_NUMBER", staff != null ? staff.getString("SERIAL_NUMBER", "") : "");

            param.put("PASSWD_CHECK", passwdCheck);
            param.put("IS_VALID_STAFF", isValidStaff);
            param.put("IS_4A_LOGIN", is4ALogin);
            param.put("REAL_TRY_COUNT", realTrycount);

            IDataInput serviceParam = createDataInput(param);

            // 4A登录权限校验
            if (passwdCheck) {
                IDataOutput checkLoginRight = ServiceFactory.call("SYS_Security_4ALoginCheck", serviceParam);

                if (checkLoginRight != null && checkLoginRight.getData() != null
                        && checkLoginRight.getData().size() > 0) {
                    IDataset checkRight = checkLoginRight.getData();
                    // 按地州判断是否强制走4A，强制走4A时loginRight为false
                    boolean loginRight = ((IData) checkRight.get(0)).getBoolean("loginRight", true);
                    if (log.isDebugEnabled())
                        log.debug("按地州判断是否强制走4A：" + !loginRight);

                    // Both conditions must hold: the area forces 4A and localCheck4ALogin agrees;
                    // with this class's localCheck4ALogin returning false, the else branch is
                    // taken unless a subclass overrides it.
                    if (!loginRight && localCheck4ALogin(param)) { // 地州强制走4A时再按IP黑白名单判断
                        if (log.isDebugEnabled())
                            log.debug("按IP黑白名单判断是否强制走4A：true");
                        IData data = needLoginFrom4A();
                        // A non-null result from needLoginFrom4A is handed back to the caller
                        // instead of finishing the login.
                        if (data != null) {
                            return data;
                        }
                    }
                    else {
                        if (log.isDebugEnabled())
                            log.debug("按IP黑白名单判断是否强制走4A：false");
                    }
                }
            }

            // 登录安全验证
            IDataOutput out = ServiceFactory.call("SYS_Security_StaffLoginCheck", serviceParam);

            // Any row from the login-safety service makes the method return null here, before the
            // password verdict below and before any visit is created.
            if (out != null && out.getData() != null && out.getData().size() > 0) {
                return null;
            }

        }

        // The wrong-password verdict comes after the safety services, so they see the failed
        // attempt through IS_VALID_STAFF and REAL_TRY_COUNT.
        if (passwdCheck && !isValidStaff) {
            pageutil.abort("员工或口令不正确!!");
            return null;
        }

        // 登录成功
        BizVisit visit = createVisit(staff);
        // The login type set here is what createStaffLog later reads back from the visit.
        visit.setLoginType(is4ALogin ? BizConstants.LOGIN.LOGIN_TYPE_SSO4A : BizConstants.LOGIN.LOGIN_TYPE_COMMON);
        // 用户主动登录成功后，清除密码验证次数

        if (passwdCheck && passwd != null) {
            session.removeAttribute("pwdRealTryCount");
            session.removeAttribute("pwdRealTryStaff");
        }

        return null;
    }

    /**
     * Hook that decides whether an area forcing 4A really requires it for this request; it
     * receives the filled service param and here always answers false.
     */
    protected boolean localCheck4ALogin(IData data) throws Exception {
        return false;
    }

    /**
     * 需要从4A登录时的处理，子类可重写
     * 
     * @return
     */
    protected IData needLoginFrom4A() throws Exception {
        // Default handling when 4A is forced: it reports the rejection through pageutil and
        // returns null, and when it returns null, login() goes on to the login-safety service.
        pageutil.abort("非法登录: 您只能从4A登录BOSS系统!");
        return null;
    }

    /**
     * 创建访问对象
     * 
     * @param staff
     * @return
     */
    protected BizVisit createVisit(IData staff) throws Exception {
        // EPARCHY_CODE and EPARCHY_NAME default to empty; the other staff fields stay null when
        // the row lacks them.
        String staffId = staff.getString("STAFF_ID");
        String staffDepartCode = staff.getString("DEPART_CODE");
        String staffDepartFrame = staff.getString("DEPART_FRAME");

        String staffCityCode = staff.getString("AREA_CODE");

        String staffEparchyCode = staff.getString("EPARCHY_CODE", "");
        String staffEparchyName = staff.getString("EPARCHY_NAME", "");

        String ip = getLoginIP();

        BizVisit visit = new BizVisit();
        visit.setProvinceCode(SystemCfg.provinceCode);

        // The staff's own eparchy is used as the login eparchy as well.
        visit.setLoginEparchyCode(staffEparchyCode);

        visit.setStaffId(staffId);
        visit.setStaffName(staff.getString("STAFF_NAME"));
        visit.setStaffSex(staff.getString("SEX"));
        visit.setDepartId(staff.getString("DEPART_ID"));
        visit.setDepartCode(staffDepartCode);
        visit.setDepartName(staff.getString("DEPART_NAME"));
        visit.setDepartFrame(staffDepartFrame);
        visit.setCityCode(staffCityCode);
        visit.setCityName(staff.getString("AREA_NAME"));
        visit.setStaffJobCode(staff.getString("JOB_CODE"));

        visit.setStaffEparchyCode(staffEparchyCode);
        visit.setStaffEparchyName(staffEparchyName);

        visit.setStaffType(staff.getString("OPERATOR_KIND_CODE"));

        visit.setSerialNumber(staff.getString("SERIAL_NUMBER"));

        // 访问IP
        visit.setRemoteAddr(ip);

        // 登录IP地址
        visit.setLoginIP(ip);

        // Marks the visit as valid; initWaterMark in BizPage skips visits that are not.
        visit.setValidate(true);

        this.setVisit(visit);

        // 处理Session数据
        HttpServletRequest request = getRequest();
        VisitManager.createVisit(request);

        // A session is created if none exists, since its id becomes the WSID for the online entry
        // and the login log.
        HttpSession session = this.getSession(false);
        if (session == null) {
            session = this.getSession(true);
        }
        String wsid = session.getId();

        // 处理在线数据
        if (SNACfg.REQUEST_TAG_VALUE.equals(request.getAttribute(SNACfg.REQUEST_TAG_NAME))) {
            SessionFactory.getInstance().addOnLine(staffId, wsid);
        }

        // 发送登录日志
        IData logData = new DataMap();
        // The log is keyed by the session id and carries the same staff, department and area
        // fields that logout sends.
        logData.put("WSID", wsid);
        logData.put("STAFF_ID", staffId);
        logData.put("DEPART_CODE", staffDepartCode);
        logData.put("DEPART_FRAME", staffDepartFrame);
        logData.put("CITY_CODE", staffCityCode);
        logData.put("EPARCHY_CODE", staffEparchyCode);

        LogUtil.sendLog("1020", logData);

        return visit;
    }

    /**
     * 创建登录日志，记录主页面ID TICKET登录票据
     * 
     * @param staffId
     * @param remark
     * @param client_type
     * @param mainId
     * @param ticket
     * @return
     */
    protected String createStaffLog(String staffId, String remark, String client_type, String mainId,
            String ticket, String[] args) throws Exception {
        // Needs a visit on the page, because LOGIN_TYPE is read from it; returns LOGIN_LOG_ID from
        // the first row the service returns.
        IData param = new DataMap();

        // 记录用户的登录IP地址
        param.put("STAFF_ID", staffId);
        param.put("REMARK", remark);
        param.put("CLIENT_TYPE", client_type);
        param.put("MAIN_ID", mainId);
        param.put("TICKET", ticket);
        param.put("IP_ADDR", this.getLoginIP());
        param.put("LOGIN_TYPE", this.getVisit().getLoginType());
        IDataOutput output = ServiceFactory.call("SYS_Security_CreateStaffLog", createDataInput(param));
        return output.getData().first().getString("LOGIN_LOG_ID");
    }

    /**
     * 用户退出系统
     * 
     * @throws Exception
     */
    protected void logout() throws Exception {

        // 获取Session Id
        HttpSession session = getSession();
        // Without a session there is nothing to log out, so no service call or log is made.
        if (session == null)
            return;

        // The session id and visit fields are read first, because the visit is cleared and the
        // session invalidated below and the servlet API does not allow getId on an invalidated
        // session.
        String wsid = session.getId();

        // 处理退出数据
        BizVisit visit = getVisit();
        String staffId = visit.getStaffId();
        String departCode = visit.getDepartCode();
        String departFrame = visit.getDepartFrame();

        String cityCode = visit.getCityCode();
        String staffEparchyCode = visit.getStaffEparchyCode();

        HttpServletRequest request = getRequest();

        // 调用服务
        IData param = new DataMap();
        param.put("STAFF_ID", staffId);

        // The logout service is called before the local visit and session are cleared.
        ServiceFactory.call("SYS_Security_Logout", createDataInput(param));

        // 注销数据
        visit.clear();
        session.invalidate();

        // 删除在线缓存
        if (SNACfg.REQUEST_TAG_VALUE.equals(request.getAttribute(SNACfg.REQUEST_TAG_NAME))) {
            // Removal uses the staffId and wsid saved before invalidation.
            SessionFactory.getInstance().removeOnLine(staffId, wsid);
        }

        // 发送安全日志
        IData logData = new DataMap();
        // Uses the same fields as the login log, sent under its own log code.
        logData.put("WSID", wsid);
        logData.put("STAFF_ID", staffId);
        logData.put("DEPART_CODE", departCode);
        logData.put("DEPART_FRAME", departFrame);
        logData.put("CITY_CODE", cityCode);
        logData.put("EPARCHY_CODE", staffEparchyCode);

        LogUtil.sendLog("1021", logData);

    }
}
