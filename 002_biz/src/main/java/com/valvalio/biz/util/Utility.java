/*
 * Builds a BizVisit from a request header map by copying session, staff, department, city,
 * eparchy, login, menu and channel fields under fixed upper-case keys. The province code comes
 * from SystemCfg and the subsystem code comes from the caller, not from the header.
 */
package com.valvalio.biz.util;

import com.valvalio.biz.BizVisit;
import com.valvalio.common.config.SystemCfg;
import com.valvalio.common.data.IData;

public final class Utility {

    /**
     * Returns null for a null or empty head, so callers must handle a missing visit. Keys read
     * without a default get whatever IData.getString returns for them. X_PAGENAME, MAIN_ID,
     * ROUND_AUDIT and CHANNEL_TYPE_ID fall back to empty strings.
     */
    public static final BizVisit createVisitByHead(IData head, String subsys) {
        if (head == null || head.isEmpty()) {
            return null;
        }
        BizVisit visit = new BizVisit();

        visit.setProvinceCode(SystemCfg.provinceCode);
        visit.setSubSysCode(subsys);

        visit.setSessionId(head.getString("SESSION_ID"));
        visit.setRemoteAddr(head.getString("REMOTE_ADDR"));

        visit.setStaffId(head.getString("STAFF_ID"));
        visit.setStaffName(head.getString("STAFF_NAME"));
        visit.setStaffType(head.getString("STAFF_TYPE"));

        visit.setDepartId(head.getString("DEPART_ID"));
        visit.setDepartCode(head.getString("DEPART_CODE"));
        visit.setDepartName(head.getString("DEPART_NAME"));

        visit.setCityCode(head.getString("CITY_CODE"));
        visit.setCityName(head.getString("CITY_NAME"));

        visit.setStaffJobCode(head.getString("STAFF_JOB_CODE"));
        visit.setStaffRoles(head.getString("STAFF_ROLES"));

        visit.setStaffEparchyCode(head.getString("STAFF_EPARCHY_CODE"));
        visit.setStaffEparchyName(head.getString("STAFF_EPARCHY_NAME"));

        visit.setLoginEparchyCode(head.getString("LOGIN_EPARCHY_CODE"));
        visit.setLoginEparchyName(head.getString("LOGIN_EPARCHY_NAME"));

        visit.setLoginType(head.getString("LOGIN_TYPE"));
        visit.setLoginIP(head.getString("LOGIN_IP"));
        visit.setLoginMAC(head.getString("LOGIN_MAC"));
        visit.setLoginLogId(head.getString("LOGIN_LOG_ID"));

        visit.setInModeCode(head.getString("IN_MODE_CODE"));
        // The visit's serial number is read from the TRADE_SERIAL_NUMBER key, not from a key named
        // SERIAL_NUMBER.
        visit.setSerialNumber(head.getString("TRADE_SERIAL_NUMBER"));

        // X_CLIENT_IP has no dedicated setter, so it is stored through the generic set under the
        // same key.
        visit.set("X_CLIENT_IP", head.getString("X_CLIENT_IP"));
        visit.setSourceName(head.getString("X_PAGENAME", ""));
        visit.setMenuId(head.getString("X_MENU_ID"));
        visit.setMainId(head.getString("MAIN_ID", ""));
        visit.setRoundAudit(head.getString("ROUND_AUDIT", ""));
        visit.setChannelTypeId(head.getString("CHANNEL_TYPE_ID", ""));

        return visit;
    }

}
