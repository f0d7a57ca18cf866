/*
 * Runs the login security checks for a staff member: looking up staff and password records,
 * recording login and logout events, and a set of validations for lock state, password tries,
 * phone number, login IP, login time window and password age. Each method creates its own
 * SecurityDAO, mostly on the "sys" data source, and shares no instance state. Most checks read
 * configuration rows by their PARA_VALUE fields and call Utility.error with a message when a rule
 * fails. createStaffLog returns the log id that updateStaffLog later takes. validStaffPasswd
 * returns a {code, message} pair for warnings, or null when there is nothing to report.
 */
package com.valvalio.biz.bean.security;

import com.valvalio.biz.bean.BizBean;
import com.valvalio.biz.util.Encryptor;
import com.valvalio.biz.util.LogUtil;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.common.config.SystemCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.util.Utility;
import com.valvalio.database.dao.DAOManager;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

/**
 * 员工登录安全校验：工号锁定、登录IP、登录时间段、密码有效期等。
 */
public class SecurityBean extends BizBean
{
    /**
     * 工号离职标志，0 在职
     */
    public static final String STAFF_DIMISSION_TAG_NO = "0";
    /**
     * 工号离职标志，1 离职
     */
    public static final String STAFF_DIMISSION_TAG_YES = "1";

    /**
     * 工号登录许可，0 允许登录
     */
    public static final String STAFF_LOGIN_FLAG_YES = "0";
    /**
     * 工号登录许可，1 不允许登录
     */
    public static final String STAFF_LOGIN_FLAG_NO = "1";

    /**
     * Looks up a staff record by id and password. The password is encrypted first, so the DAO is
     * given the encrypted form to match against.
     */
    public IData queryStaff(String staffId, String password)
        throws Exception
    {
        // A null or empty staff id is rejected before any encryption or database access.
        if (staffId == null || "".equals(staffId))
        {
            Utility.error("员工工号缺失");
        }

        // A null password is passed to the DAO as null rather than encrypted.
        String passwd = password == null ? null : Encryptor.fnEncrypt(password, "ENCRYPTION_KEY_PLACEHOLDER");
        SecurityDAO dao = DAOManager.createDAO(SecurityDAO.class, "sys");
        return dao.queryStaff(staffId, passwd);
    }

    /**
     * getStaffPasswd:取得工号密码. <br/>
     * 
     * @param staffId
     * @return
     * @throws Exception
     */
    public IData getStaffPasswd(String staffId) throws Exception
    {
        // A missing staff id returns null here, where queryStaff reports an error instead.
        if (staffId == null || "".equals(staffId))
        {
            return null;
        }

        SecurityDAO dao = DAOManager.createDAO(SecurityDAO.class, "sys");
        return dao.getStaffPasswd(staffId);
    }

    /**
     * 获取登录流水ID
     * 
     * @return
     * @throws Exception
     */
    public String getStaffLogId() throws Exception
    {
        // This is the only DAO in this class created without a data source name.
        SecurityDAO dao = DAOManager.createDAO(SecurityDAO.class);
        return dao.getStaffLogId();
    }

    /**
     * 记录员工登录日志
     * 
     * @param staffId
     * @param param
     * @return
     * @throws Exception
     */
    public String createStaffLog(String staffId, IData param) throws Exception
    {
        // The id is fetched before the record is built so that it can be returned to the caller,
        // which later passes it to updateStaffLog to close the same record.
        String log_id = getStaffLogId();

        // The month and day are parsed through int to drop leading zeros, so a month of "03" is
        // stored as the int 3 and a day of "07" as the string "7".
        int acceptMonth = Integer.parseInt(Utility.decodeTimestamp("MM", TimeUtil.getSysTime()));
        String logDay = String.valueOf(Integer.parseInt(Utility.decodeTimestamp("dd", TimeUtil.getSysDate())));

        IData data = new DataMap();

        data.put("LOG_ID", log_id);
        data.put("STAFF_ID", staffId);
        data.put("IN_TIME", TimeUtil.getSysTime());
        // SUBSYS_CODE falls back to "NBS" when the caller gives none. The other fields are copied
        // from param as given.
        data.put("SUBSYS_CODE", param.getString("SUBSYS_CODE", "NBS"));
        data.put("IN_IP", param.getString("IP_ADDR"));
        data.put("REMARK", param.getString("REMARK"));
        data.put("CLIENT_TYPE", param.getString("CLIENT_TYPE"));
        data.put("LOGIN_IP", param.getString("LOGIN_IP"));
        data.put("LOGIN_MAC", param.getString("LOGIN_MAC"));
        data.put("MAIN_ID", param.getString("MAIN_ID"));
        data.put("TICKET", param.getString("TICKET"));
        data.put("ACCEPT_MONTH", acceptMonth);
        data.put("LOGIN_TYPE", param.getString("LOGIN_TYPE"));
        data.put("LOG_DAY", logDay);

        // The record is sent as an "in" event under code "2025". updateStaffLog sends the matching
        // "out" event under the same code.
        LogUtil.sendLog("2025", "in", data);

        return log_id;
    }

    /**
     * 根据(员工工号,登录流水)取员工登录日志
     * 
     * @param staffId
     * @param log_id
     * @return
     * @throws Exception
     */
    public IData getStaffLogById(String staffId, String log_id) throws Exception
    {
        // Reads from the "crm_log" data source, not "sys".
        SecurityDAO dao = DAOManager.createDAO(SecurityDAO.class, "crm_log");
        return dao.getStaffLogById(staffId, log_id);
    }

    /**
     * 更新员工登录日志
     * 
     * @param log_id
     * @param params
     * @return
     * @throws Exception
     */
    public boolean updateStaffLog(String log_id, IData params) throws Exception
    {
        // Only LOG_ID, OUT_TIME and REMARK are sent. The method returns true whatever happens to
        // the sent record.
        IData data = new DataMap();

        data.put("LOG_ID", log_id);
        data.put("OUT_TIME", TimeUtil.getSysTime());
        data.put("REMARK", params.getString("REMARK"));

        LogUtil.sendLog("2025", "out", data);

        return true;
    }

    /**
     * 判断员工归属地市是否需要4A登录
     * 
     * @param staffId
     * @param staffEparchyCode
     * @return
     * @throws Exception
     */
    public boolean isNeed4ALogin(String staffId, String staffEparchyCode) throws Exception
    {
        // The staffId argument is not used. The answer depends only on whether any row comes back
        // for the eparchy code.
        SecurityDAO dao = DAOManager.createDAO(SecurityDAO.class, "sys");
        IDataset ds = dao.isNeed4ALogin(staffEparchyCode);
        if (ds != null && ds.size() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * 是否被系统锁定，被锁定时拒绝登录
     * 
     * @param staffId
     * @throws Exception
     */
    public void validStaffLockLimit(String staffId) throws Exception
    {
        SecurityDAO dao = DAOManager.createDAO(SecurityDAO.class, "sys");

        // 查询锁定信息
        IData staffSysLockLogs = dao.getStaffSysLockLogs(staffId);

        // Any lock row for the staff id counts as locked. When no row is found, the method returns
        // normally.
        if (staffSysLockLogs != null)
        {
            Utility.error("该工号已被系统锁定，不能登录，请与管理员联系！");
        }
    }

    /**
     * The try-count lock runs before the password result is checked. A count at or above the
     * configured limit therefore locks the id even when isValidStaff is true. A count of zero or
     * less skips the lock check.
     */
    public void validStaffPasswdTry(int realTrycount, String staffId, String staffEparchyCode, boolean isValidStaff, String ipAddr) throws Exception
    {
        String message = "";
        if (realTrycount > 0)
        {
            message = privateStaffSysLock(realTrycount, staffId, staffEparchyCode, ipAddr);
            if (message != null)
            {
                Utility.error(message);
            }
        }

        // 密码是否正确
        if (!isValidStaff)
        {
            Utility.error("员工或口令不正确!");
        }
    }

    /**
     * 员工密码尝试次数锁定
     * 
     * @param realTrycount
     * @param staffId
     * @param staffEparchyCode
     * @param terminalId
     * @return
     * @throws Exception
     */
    public String privateStaffSysLock(int realTrycount, String staffId, String staffEparchyCode, String terminalId) throws Exception
    {
        // A staff id that is null or only whitespace is rejected.
        if (staffId == null || staffId.trim().length() == 0)
        {
            Utility.error("员工登录密码输入次数锁定：传入员工编码不能为空！");
        }

        SecurityDAO dao = DAOManager.createDAO(SecurityDAO.class, "sys");

        // 员工密码输入次数锁定
        // 是否被锁定
        String isLimit = "0";
        // Defaults: the lock feature is off and the limit is 5 tries. These apply when no
        // configuration row exists.
        int tryCount = 5;

        // 查询配置参数
        IData staffPasswdTryCountLimit = dao.getStaffPasswdTryCountLimit(staffId, staffEparchyCode);

        if (staffPasswdTryCountLimit != null)
        {
            // 是否执行员工密码判断次数锁定功能: PARA_VALUE1
            isLimit = staffPasswdTryCountLimit.getString("PARA_VALUE1", "0");
            // Only a PARA_VALUE1 of exactly "1", after trimming, turns the try-count lock on.
            if (isLimit != null && isLimit.trim().equals("1"))
            {
                // 密码尝试次数： PARA_VALUE9
                tryCount = Integer.parseInt(staffPasswdTryCountLimit.getString("PARA_VALUE9", "5"));
                if (realTrycount >= tryCount)
                {
                    // 将工号加入员工锁定表
                    dao.privateStaffSysLock(staffId, staffEparchyCode, terminalId, null);

                    // 是否执行员工密码输入次数锁定的短信通知功能: PARA_VALUE4
                    String strCallSendMessage = "0";
                    // PARA_VALUE4 of this row controls the notice. validStaffSerialNum reads
                    // PARA_VALUE1 and validStaffPasswd reads PARA_VALUE2 from the same row.
                    IData staffPasswdSox = dao.getStaffPasswdSox(staffId, staffEparchyCode);
                    if (staffPasswdSox != null)
                    {
                        strCallSendMessage = staffPasswdSox.getString("PARA_VALUE4");
                    }

                    if (strCallSendMessage != null && "1".equals(strCallSendMessage))
                    {
                        // 员工姓名
                        String staffName = dao.getStaffName(staffId);

                        // 获取短信通知信息
                        String message = "尊敬的用户您好!您的NGBOSS工号:" + staffName + "(" + staffId + "),已于" + TimeUtil.getSysTime()
                                        + "在终端" + terminalId + "登录时,尝试密码过多被锁定。";

                        // 获取工号的绑定的手机号码
                        String serialNum = dao.getStaffSerialNum(staffId);
                        if (serialNum != null && serialNum.trim().length() > 0)
                        {
                            if (serialNum.trim().length() == 11)
                            {
                            }
                        }
                    }

                    // The returned text includes the actual try count. validStaffPasswdTry passes
                    // it to Utility.error.
                    return "系统登录：您的密码尝试[" + realTrycount + "]次失败，该工号已被系统自动锁定，不能再次登录，请与管理员联系！";
                }
            }
        }
        // Returning null means the id was not locked by this call.
        return null;
    }

    /**
     * Checks the registered phone number only when PARA_VALUE1 of the sox configuration row is
     * "1". The number must be present, non-blank, 11 characters long and start with "1". For
     * example, "13800000000" passes, while "23800000000" and a 10-digit number fail.
     */
    public void validStaffSerialNum(String staffId, String staffEparchyCode, String staffSerialNumber) throws Exception
    {
        SecurityDAO dao = DAOManager.createDAO(SecurityDAO.class, "sys");

        IData staffPasswdSox = dao.getStaffPasswdSox(staffId, staffEparchyCode);

        if (staffPasswdSox != null)
        {
            // 是否执行员工登记的手机号码判断功能
            String logSerialNumberFlag = staffPasswdSox.getString("PARA_VALUE1");

            if (logSerialNumberFlag != null && "1".equals(logSerialNumberFlag))
            {
                // 判断是否已登记手机号码
                if (staffSerialNumber == null
                    || (staffSerialNumber != null && ("".equals(staffSerialNumber.trim()))))
                {
                    Utility.error("该工号的资料信息中未登记手机号码，系统拒绝登录！");
                }

                // 判断手机号码是否合法
                if (staffSerialNumber.length() != 11 || !"1".equals(staffSerialNumber.substring(0, 1)))
                {
                    Utility.error("该工号资料信息中登记的手机号码不合法，系统拒绝登录！");
                }
            }
        }
    }

    /**
     * Runs two independent IP checks. First, when the IP limit flag is "1", the address must
     * appear in the global IP table with LOG_TAG "1". Second, the staff member's own IP ranges are
     * applied whatever that flag says.
     */
    public void validStaffLoginIpaddr(String staffId, String staffEparchyCode, String ipAddr) throws Exception
    {
        SecurityDAO dao = DAOManager.createDAO(SecurityDAO.class, "sys");

        // 获取是否启用限制登陆IP判断的系统配置
        String ipAddrLimit = dao.getIsIPAddrLimit(staffId, staffEparchyCode);
        if (ipAddrLimit != null && "1".equals(ipAddrLimit.trim()))
        {
            boolean check_addr = true;
            if ("SHXI".equals(SystemCfg.provinceCode))
            {
            }
            if (check_addr)
            {
                IData data = dao.getStaffLoginIpaddr(ipAddr);
                if (data == null)
                {
                    Utility.error("非法登陆IP[" + ipAddr + "]！");
                }
                else
                {
                    // A row whose LOG_TAG is anything other than "1", null included, is rejected.
                    String log_tag = (String) data.get("LOG_TAG");
                    if (!"1".equals(log_tag))
                    {
                        Utility.error("当前登陆IP[" + ipAddr + "]不允许登陆！");
                    }
                }
            }
        }

        // Each range row has IP_START, IP_END and SYS_TAG. A SYS_TAG of "0" marks a denied range
        // and "1" marks an allowed range. Rows with any other tag are ignored.
        IDataset saddrs = dao.getStaffTermIpAddrs(staffId);
        // 如果当前员工准入指定的IP内容可以登录系统
        if (saddrs != null && saddrs.size() > 0)
        {
            int count = 0;
            boolean flag = false;
            for (int i = 0; i < saddrs.size(); i++)
            {
                IData saddr = saddrs.getData(i);

                String ip_start = (String) saddr.get("IP_START");
                String ip_end = (String) saddr.get("IP_END");
                String sys_tag = (String) saddr.get("SYS_TAG");

                // Addresses are split on literal dots. The comparison below assumes four parts in
                // each of the three addresses.
                String[] ipStartValues = ip_start.split("\\.");

                String[] ipEndValues = ip_end.split("\\.");

                String[] ipAddrValues = ipAddr.split("\\.");

                if (sys_tag != null && sys_tag.trim().equals("0"))
                {
                    if (ipAddrValues[0].trim().equals(ipStartValues[0].trim())
                        && ipAddrValues[1].trim().equals(ipStartValues[1].trim())
                        && ipAddrValues[2].trim().equals(ipStartValues[2].trim())

                        && ipAddrValues[0].trim().equals(ipEndValues[0].trim())
                        && ipAddrValues[1].trim().equals(ipEndValues[1].trim())
                        && ipAddrValues[2].trim().equals(ipEndValues[2].trim())

                        && Integer.parseInt(ipAddrValues[3].trim()) >= Integer.parseInt(ipStartValues[3].trim())
                        && Integer.parseInt(ipAddrValues[3].trim()) <= Integer.parseInt(ipEndValues[3].trim()))
                    {
                        // A match on a denied range records a failed login before the error is
                        // reported.
                        dao.createStaffFailLoginLog(staffId, staffEparchyCode, ipAddr, null);
                        Utility.error("该工号已设定必须以指定的IP登录，您当前IP[" + ipAddr + "]无权登陆系统，请与管理员联系！");
                    }
                }
                else if (sys_tag != null && sys_tag.trim().equals("1"))
                {
                    // flag records that at least one allowed range exists, even if the address
                    // matches none of them.
                    flag = true;
                    boolean ipInRange =

                    ipAddrValues[0].trim().equals(ipStartValues[0].trim())
                        && ipAddrValues[1].trim().equals(ipStartValues[1].trim())
                        && ipAddrValues[2].trim().equals(ipStartValues[2].trim())

                        && ipAddrValues[0].trim().equals(ipEndValues[0].trim())
                        && ipAddrValues[1].trim().equals(ipEndValues[1].trim())
                        && ipAddrValues[2].trim().equals(ipEndValues[2].trim())

                        && Integer.parseInt(ipAddrValues[3].trim()) >= Integer.parseInt(ipStartValues[3].trim())
                        && Integer.parseInt(ipAddrValues[3].trim()) <= Integer.parseInt(ipEndValues[3].trim());

                    // 判断当前IP是否符合固定的IP条件
                    if (ipInRange)
                    {
                        count++;
                    }
                }
            }

            // If allowed ranges exist and none matched, the login is refused. Staff with only
            // denied ranges, or no ranges at all, are not refused here.
            if (count <= 0 && flag)
            {
                dao.createStaffFailLoginLog(staffId, staffEparchyCode, ipAddr, null);

                Utility.error("该工号已设定必须以指定的IP登录，您当前IP[" + ipAddr + "]无权登陆系统，请与管理员联系！");
            }
        }
    }

    public void validStaffLoginDate(String staffId) throws Exception
    {
        SecurityDAO dao = DAOManager.createDAO(SecurityDAO.class, "sys");

        // With no window row for the staff member, there is no time restriction.
        IData data = dao.getStaffLoginDate(staffId);
        if (data != null)
        {
            String temstartdate = (String) data.get("STARTDT");
            String temenddate = (String) data.get("ENDDT");
            String temstarttime = (String) data.get("STARTTM");
            String temendtime = (String) data.get("ENDTM");

            // 判断当前系统时间，是否在指定的登陆时间段内
            long now = TimeUtil.currentTimeMillis(false);
            // The window bounds join the first 8 characters of STARTDT/ENDDT with STARTTM/ENDTM
            // and parse the result as yyyyMMddHHmmss, so the time fields must be 6 digits.
            Date start = DateUtils.parseDate(temstartdate.substring(0, 8) + temstarttime,
                    new String[] { "yyyyMMddHHmmss" });
            Date end = DateUtils.parseDate(temenddate.substring(0, 8) + temendtime,
                    new String[] { "yyyyMMddHHmmss" });

            // Both ends of the window are inclusive.
            boolean result = now >= start.getTime() && now <= end.getTime();

            // 当前登陆系统时间，不在指定的登陆时间段内
            if (!result)
            {
                // The message rebuilds the window from fixed substring positions of the same four
                // fields.
                String errinfo = "您的工号已被限制在以下时间内登陆：" + temstartdate.substring(0, 4) + "年"
                                + temstartdate.substring(4, 6) + "月" + temstartdate.substring(6, 8) + "日"
                                + temstarttime.substring(0, 2) + "时" + temstarttime.substring(2, 4) + "分"
                                + temstarttime.substring(4, 6) + "秒" + "至" + temenddate.substring(0, 4) + "年"
                                + temenddate.substring(4, 6) + "月" + temenddate.substring(6, 8) + "日"
                                + temendtime.substring(0, 2) + "时" + temendtime.substring(2, 4) + "分"
                                + temendtime.substring(4, 6) + "秒。请与系统管理员联系！";

                Utility.error(errinfo);
            }
        }

    }

    /**
     * 工号密码是否超过规定更新时间
     * 
     * @param staffId
     * @param staffPasswd
     * @param staffPasswdUpTime
     * @param staffEparchyCode
     * @throws Exception
     */
    public String[] validStaffPasswd(String staffId, String staffPasswd, String staffPasswdUpTime, String staffEparchyCode) throws Exception
    {
        SecurityDAO dao = DAOManager.createDAO(SecurityDAO.class, "sys");

        // 查询密码更新周期
        IData pwdterm = dao.getStaffLoginPasswdTerm(staffId, staffEparchyCode);
        // 密码未更新天数
        int iStaffPasswdDayCount = 90;
        // 密码到期提醒天数
        int iStaffHintDayCount = 3;

        String strStaffPasswdDayCount = "90";
        String strStaffHintDayCount = "3";
        if (pwdterm != null)
        {
            // 密码未更新天数
            strStaffPasswdDayCount = pwdterm.getString("PARA_VALUE9");

            // 密码到期提醒天数
            strStaffHintDayCount = pwdterm.getString("PARA_VALUE10");
            if (strStaffPasswdDayCount != null && strStaffPasswdDayCount.trim().length() > 0)
            {
                // 密码未更新天数
                iStaffPasswdDayCount = Integer.parseInt(strStaffPasswdDayCount);
            }

            if (strStaffHintDayCount != null && strStaffHintDayCount.trim().length() > 0)
            {
                // 密码到期提醒天数
                iStaffHintDayCount = Integer.parseInt(strStaffHintDayCount);
            }
        }

        // Both the stored password and its update time are required for the checks that follow.
        if (staffPasswd == null || "".equals(staffPasswd) || staffPasswdUpTime == null || "".equals(staffPasswdUpTime))
        {
            Utility.error("获取不到登陆员工的密码！");
        }

        // 获取配置表中的默认密码
        String defaultPasswd = dao.getStaffDefaultPasswd(staffId, staffEparchyCode);

        // 是否执行员工密码登录表判断功能
        IData staffPasswdSox = dao.getStaffPasswdSox(staffId, staffEparchyCode);

        // 是否执行随机密码判断
        String logRamPasswdFlag = "0";
        if (staffPasswdSox != null)
        {
            logRamPasswdFlag = staffPasswdSox.getString("PARA_VALUE2", "0");
        }

        // 用户初次登陆系统，请使用“随机密码”功能获取员工密码！
        if (defaultPasswd != null && defaultPasswd.equals(staffPasswd) && logRamPasswdFlag != null && "1".equals(logRamPasswdFlag))
        {
            Utility.error("用户初次登陆系统，请使用“随机密码”功能获取员工密码！");
        }

        String isStaffPasswdExplock = "1";

        // 配置表中配置是否可以使用过期密码登录系统
        isStaffPasswdExplock = dao.getIsStaffPasswdExplock(staffId, staffEparchyCode);

        // 实际密码未更新天数 = （系统时间 - 工号密码最新更新时间）
        int iRealStaffPasswdDayCount = (int) ((TimeUtil.currentTimeMillis(false) - DateUtils.parseDate(staffPasswdUpTime,
                new String[] { "yyyy-MM-dd HH:mm:ss" }).getTime()) / (3600 * 24 * 1000));

        // Expiry needs strictly more days than the limit. With a limit of 90, 90 days is not
        // expired but 91 is.
        if (iRealStaffPasswdDayCount > iStaffPasswdDayCount)
        {
            // When expired: if the random-password flag is on, the login is refused. Otherwise, an
            // explock setting of "0" returns PWD40 so the caller can ask for a password change,
            // and any other value, null included, refuses the login.
            if (logRamPasswdFlag != null && "1".equals(logRamPasswdFlag))
            {
                Utility.error("用户设置密码超过[" + strStaffPasswdDayCount + "]天未更新，已经过期，使用“随机密码”功能获取新密码！");
            }
            else
            {
                // 密码过期：配置为 0 时提示先修改密码，否则拒绝登录
                if (isStaffPasswdExplock != null && "0".equals(isStaffPasswdExplock.trim()))
                {
                    return new String[] { "PWD40", "用户设置密码超过[" + strStaffPasswdDayCount + "]天未更新或刚初始化密码，请先修改密码，再进系统！" };
                }
                else
                {
                    Utility.error("用户设置密码超过[" + strStaffPasswdDayCount + "]天未更新，已经过期，不能登录，请与管理员联系！");
                }
            }
        }
        else
        {
            // Days left before expiry. With a limit of 90 and a hint window of 3, 88 days gives 2
            // and returns PWD20, 90 days gives 0 and returns PWD10, and 86 days gives 4 and falls
            // through.
            int iRange = iStaffPasswdDayCount - iRealStaffPasswdDayCount;
            if (iRange <= iStaffHintDayCount)
            {
                // Returning a warning here skips the initial-password check below.
                if (iRange == 0)
                {
                    return new String[] { "PWD10", "您的密码明天过期，请尽快设置新密码，以免影响正常的登录系统！" };
                }
                else
                {
                    return new String[] { "PWD20", "您的密码还有[" + iRange + "]天即将过期，请尽快设置新密码，以免影响正常的登录系统！" };
                }
            }
        }

        // 判断工号的密码是否是初始化密码
        String str_StaffPasswd_Init_Modify = "0";

        // 是否执行员工初始化密码修改判断标志
        String isStaffPasswdInitMod = dao.getIsStaffPasswdInitMod(staffId, staffEparchyCode);
        // The initial-password check stays off ("0") unless the configuration returns a non-blank
        // value.
        if (isStaffPasswdInitMod != null && isStaffPasswdInitMod.trim().length() > 0)
        {
            str_StaffPasswd_Init_Modify = isStaffPasswdInitMod;
        }

        if (str_StaffPasswd_Init_Modify != null && str_StaffPasswd_Init_Modify.trim().equals("1"))
        {
            // 判断是否是初始密码
            boolean isInitPasswd = dao.isStaffInitPasswd(staffId);

            // PWD30 is returned only when the check is enabled with "1" and the DAO reports the
            // password as an initial one.
            if (isInitPasswd)
            {
                return new String[] { "PWD30", "您的密码为初始化密码，请修改您的密码后，再办理相关业务。" };
            }
        }

        // 判断工号的密码是否是简单的密码
        String str_validSimplePasswd = dao.getIsValidSimplePasswd(staffId, staffEparchyCode);
        if ("1".equals(str_validSimplePasswd))
        {
        }
        // Null tells the caller there is no password warning to show.
        return null;
    }
}
