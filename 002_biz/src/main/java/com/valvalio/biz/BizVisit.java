/*
 * Session and request context for the business layer, built on Visit with two stores. Typed
 * getters and setters for staff, department, login and tracing fields go through getAttr and
 * setAttr to the base Visit, while get and set use a transient map that shadows base values and is
 * dropped when the object is serialized. getAll merges both stores, and a few getters fall back to
 * another key or a fixed default when their value is missing or empty.
 */
package com.valvalio.biz;

import com.valvalio.common.config.SystemCfg;
import com.valvalio.common.data.impl.Visit;

import java.util.HashMap;
import java.util.Map;

public class BizVisit extends Visit {
    private static final long serialVersionUID = 7620852882219224841L;
    /**
     * Created lazily by get or set; being transient it is not serialized, so after deserialization
     * it is null and values put through set are gone.
     */
    private transient Map<String, String> attrs = null;// 不在visit内的属性，作为缓存值处理

    public BizVisit() {
        super();
    }

    /**
     * Builds a new map each call: base entries first, then the transient map, so for a key in
     * both, e.g. STAFF_ID=A in the base and B in attrs, the result holds B.
     */
    @Override
    public Map<String, String> getAll() {
        Map<String, String> all = new HashMap<String, String>();
        all.putAll(super.getAll());
        if (attrs != null && attrs.size() > 0) {
            all.putAll(attrs);
        }
        return all;
    }

    /**
     * Bulk writes are refused with a RuntimeException for every map, including an empty one.
     */
    public void putAll(Map<String, String> map) {
        throw new RuntimeException("bizVisit.putAll can't be use");
    }

    /**
     * Null or empty keys give null. Otherwise the transient map wins and the base Visit is
     * consulted only when it yields null, so a key set to null here still falls through to the
     * base value.
     */
    public String get(String key) {
        if (key == null || "".equals(key)) return null;

        if (attrs == null) attrs = new HashMap<String, String>();
        String ret = attrs.get(key);
        if (ret == null) {
            ret = super.get(key);
        }

        return ret;
    }

    /**
     * Writes only to the transient map, never to the base Visit, so getAttr and the typed getters
     * built on it do not see the value while get and getAll do.
     */
    public void set(String key, String value) {
        if (attrs == null) attrs = new HashMap<String, String>();
        attrs.put(key, value);
    }

    /**
     * Reads the base Visit only, ignoring the transient map.
     */
    protected String getAttr(String key) {
        if (key == null || "".equals(key)) return null;
        return super.get(key);
    }

    protected void setAttr(String key, String value) {
        if (key == null || "".equals(key)) return;
        // A null value is skipped, so these setters cannot clear a field, and a value equal to the
        // stored one causes no write.
        if (value == null || value.equals(super.get(key))) return;
        super.set(key, value);
    }

    /**
     * Always the process-wide SystemCfg.provinceCode; the setter below discards its argument, so
     * the province cannot vary per visit.
     */
    public String getProvinceCode() {
        return SystemCfg.provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        return;
    }

    public String getSessionId() {
        return getAttr(BizConstants.SESSION_ID);
    }
    
    public void setSessionId(String sessionId) {
        setAttr(BizConstants.SESSION_ID, sessionId);
    }

    public String getStaffId() {
        return getAttr(BizConstants.STAFF_ID);
    }

    public void setStaffId(String staffId) {
        setAttr(BizConstants.STAFF_ID, staffId);
    }

    public String getStaffName() {
        return getAttr(BizConstants.STAFF_NAME);
    }

    public void setStaffName(String staffName) {
        setAttr(BizConstants.STAFF_NAME, staffName);
    }
    
    public String getStaffSex() {
        return getAttr(BizConstants.STAFF_SEX);
    }

    public void setStaffSex(String sex) {
        setAttr(BizConstants.STAFF_SEX, sex);
    }
    
    public String getStaffType() {
        return getAttr(BizConstants.STAFF_TYPE);
    }

    public void setStaffType(String staffType) {
        setAttr(BizConstants.STAFF_TYPE, staffType);
    }

    public String getDepartId() {
        return getAttr(BizConstants.DEPART_ID);
    }

    public void setDepartId(String departId) {
        setAttr(BizConstants.DEPART_ID, departId);
    }

    public String getDepartCode() {
        return getAttr(BizConstants.DEPART_CODE);
    }

    public void setDepartCode(String departCode) {
        setAttr(BizConstants.DEPART_CODE, departCode);
    }

    public String getDepartName() {
        return getAttr(BizConstants.DEPART_NAME);
    }

    public void setDepartName(String departName) {
        setAttr(BizConstants.DEPART_NAME, departName);
    }

    public String getDepartFrame() {
        return getAttr(BizConstants.DEPART_FRAME);
    }

    public void setDepartFrame(String departFrame) {
        setAttr(BizConstants.DEPART_FRAME, departFrame);
    }

    public String getCityCode() {
        return getAttr(BizConstants.CITY_CODE);
    }

    public void setCityCode(String cityCode) {
        setAttr(BizConstants.CITY_CODE, cityCode);
    }

    public String getCityName() {
        return getAttr(BizConstants.CITY_NAME);
    }

    public void setCityName(String cityName) {
        setAttr(BizConstants.CITY_NAME, cityName);
    }

    public String getStaffJobCode() {
        return getAttr(BizConstants.STAFF_JOB_CODE);
    }

    public void setStaffJobCode(String staffJobCode) {
        setAttr(BizConstants.STAFF_JOB_CODE, staffJobCode);
    }

    public String getStaffRoles() {
        return getAttr(BizConstants.STAFF_ROLES);
    }

    public void setStaffRoles(String staffRoles) {
        setAttr(BizConstants.STAFF_ROLES, staffRoles);
    }

    public String getStaffEparchyCode() {
        return getAttr(BizConstants.STAFF_EPARCHY_CODE);
    }

    public void setStaffEparchyCode(String eparchyCode) {
        setAttr(BizConstants.STAFF_EPARCHY_CODE, eparchyCode);
    }

    public String getStaffEparchyName() {
        return getAttr(BizConstants.STAFF_EPARCHY_NAME);
    }

    public void setStaffEparchyName(String eparchyName) {
        setAttr(BizConstants.STAFF_EPARCHY_NAME, eparchyName);
    }

    /**
     * Falls back to the staff eparchy code when the login code is null or empty; e.g. login code
     * unset and staff code "A" gives "A".
     */
    public String getLoginEparchyCode() {
        String eparchyCode = getAttr(BizConstants.LOGIN_EPARCHY_CODE);
        if (eparchyCode == null || "".equals(eparchyCode)) {
            eparchyCode = this.getStaffEparchyCode();
        }
        return eparchyCode;
    }

    public void setLoginEparchyCode(String eparchyCode) {
        setAttr(BizConstants.LOGIN_EPARCHY_CODE, eparchyCode);
    }

    /**
     * Same fallback as the login code, using the staff eparchy name.
     */
    public String getLoginEparchyName() {
        String eparchyName = getAttr(BizConstants.LOGIN_EPARCHY_NAME);
        if (eparchyName == null || "".equals(eparchyName)) {
            eparchyName = this.getStaffEparchyName();
        }
        return eparchyName;
    }

    public void setLoginEparchyName(String eparchyName) {
        setAttr(BizConstants.LOGIN_EPARCHY_NAME, eparchyName);
    }

    public String getLoginType() {
        return getAttr(BizConstants.LOGIN_TYPE);
    }

    public void setLoginType(String loginType) {
        setAttr(BizConstants.LOGIN_TYPE, loginType);
    }

    public String getRemoteAddr() {
    	String remoteAddr = getAttr("X_CLIENT_IP");
        if (remoteAddr == null || "".equals(remoteAddr)) {
            remoteAddr = getAttr(BizConstants.REMOTE_ADDR);
        }
        if (remoteAddr == null || "".equals(remoteAddr)) {
            remoteAddr = "0.0.0.0";
        }
        return remoteAddr;
    }

    public void setRemoteAddr(String addr) {
        setAttr(BizConstants.REMOTE_ADDR, addr);
    }

    public String getLoginIP() {
        return getAttr(BizConstants.LOGIN_IP);
    }

    public void setLoginIP(String loginIP) {
        setAttr(BizConstants.LOGIN_IP, loginIP);
    }

    public String getLoginMAC() {
        return getAttr(BizConstants.LOGIN_MAC);
    }

    public void setLoginMAC(String loginMAC) {
        setAttr(BizConstants.LOGIN_MAC, loginMAC);
    }

    public String getLoginLogId() {
        return getAttr(BizConstants.LOGIN_LOG_ID);
    }

    public void setLoginLogId(String loginLogId) {
        setAttr(BizConstants.LOGIN_LOG_ID, loginLogId);
    }

    /**
     * A missing or empty value reads as "0".
     */
    public String getInModeCode() {
        String inModeCode = getAttr(BizConstants.IN_MODE_CODE);
        if (inModeCode == null || "".equals(inModeCode)) {
            inModeCode = "0";
        }
        return inModeCode;
    }

    public void setInModeCode(String inModeCode) {
        setAttr(BizConstants.IN_MODE_CODE, inModeCode);
    }

    public String getSerialNumber() {
        return getAttr(BizConstants.SERIAL_NUMBER);
    }

    public void setSerialNumber(String serialNumber) {
        setAttr(BizConstants.SERIAL_NUMBER, serialNumber);
    }

    public String getMainId() {
        return getAttr(BizConstants.MAIN_ID);
    }

    public void setMainId(String mainId) {
        setAttr(BizConstants.MAIN_ID, mainId);
    }

    public String getRoundAudit() {
        return getAttr(BizConstants.ROUND_AUDIT);
    }

    public void setRoundAudit(String roundAudit) {
        setAttr(BizConstants.ROUND_AUDIT, roundAudit);
    }

    /**
     * Reads through get, so a value placed in the transient map overrides the base Visit's value.
     */
    public String getXTransCode() {
        return get(BizConstants.X_TRANS_CODE);
    }
    
    /**
     * Source name, menu id and subsystem code are written by their setters only into the transient
     * map, so those values are not serialized and getAttr cannot read them.
     */
    public String getSourceName() {
    	return get(BizConstants.SOURCE_NAME);
    }

    public void setSourceName(String sourceName) {
    	set(BizConstants.SOURCE_NAME, sourceName);
    }
    
    /**
     * Uses the literal key X_MENU_ID, not BizConstants.MENU_ID whose value is MENU_ID, so the two
     * keys hold separate values.
     */
    public String getMenuId() {
    	return get("X_MENU_ID");
    }
    
    public void setMenuId(String menuId) {
    	this.set("X_MENU_ID", menuId);
    }

    public String getSubSysCode() {
        return get(BizConstants.SUBSYS_CODE);
    }

    public void setSubSysCode(String subSysCode) {
        set(BizConstants.SUBSYS_CODE, subSysCode);
    }
    
    /**
     * Transaction and trace ids, unlike the source name above, are written to the base Visit
     * through setAttr, so getAttr and the base side of getAll see them.
     */
    public String getTransId() {
        return getAttr(BizConstants.TRANS_ID);
    }
    
    public void setTransId(String transId) {
        setAttr(BizConstants.TRANS_ID,transId);
    }
    
    public String getXBizId() {
        return getAttr(BizConstants.X_BIZ_ID);
    }
    
    public void setXBizId(String bizId) {
        setAttr(BizConstants.X_BIZ_ID,bizId);
    }

    public String getXTraceId() {
        return getAttr(BizConstants.X_TRACE_ID);
    }
    
    public void setXTraceId(String traceId) {
        setAttr(BizConstants.X_TRACE_ID,traceId);
    }

    public String getPXTraceId() {
        return getAttr(BizConstants.X_PTRACE_ID);
    }
    
    public void setPXTraceId(String traceId) {
        setAttr(BizConstants.X_PTRACE_ID,traceId);
    }

    public String getLoginChannel() {
    	return getAttr(BizConstants.LOGIN_CHANNEL);
    }

    public void setLoginChannel(String loginChannel) {
    	setAttr(BizConstants.LOGIN_CHANNEL, loginChannel);
    }
    public void setChannelTypeId(String channelTypeId) {
    	setAttr(BizConstants.CHANNEL_TYPE_ID, channelTypeId);
    }
    public String getChannelTypeId() {
    	return getAttr(BizConstants.CHANNEL_TYPE_ID);
    }

}
