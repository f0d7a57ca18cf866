/*
 * Decides whether a staff member is treated as super by checking in turn: super or
 * customer-service staff, a per-staff environment flag, and a per-eparchy flag that defers to a
 * global setting.
 */
package com.valvalio.biz.view.safe;

import com.valvalio.biz.BizEnv;
import com.valvalio.biz.util.StaffUtil;

public class Wade4SafeBrowser {

    /**
     * Public and mutable; its negation is the result when no rule decides.
     */
    public static boolean defaultUse = false;

    public static Boolean isSuper(String staffId, String eparchyCode) {

        try {
            if (staffId == null || "".equals(staffId)) {
                return Boolean.FALSE;
            }

            if (StaffUtil.isSuperStaff(staffId) || StaffUtil.isCustServ(staffId)) {
                return Boolean.TRUE;
            }

            // A per-staff value of "1" gives true and "0" gives false; any other value falls
            // through to the eparchy check.
            String staffKey = "wade_safe_staff_" + staffId;
            String staffFlag = BizEnv.getEnvString(staffKey);
            if (staffFlag != null && !"".equals(staffFlag)) {
                if (staffFlag.equals("0")) {
                    return Boolean.FALSE;
                } else if (staffFlag.equals("1")) {
                    return Boolean.TRUE;
                }
            }

            if (eparchyCode == null || "".equals(eparchyCode)) {
                return Boolean.FALSE;
            }

            String eparchyKey = "wade_safe_eparchy_" + eparchyCode;
            if (BizEnv.getEnvBoolean(eparchyKey)) {
                return BizEnv.getEnvBoolean("wade_safe_defuse");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on exceptions and when no rule decided; with defaultUse false this returns true.
        return !defaultUse;
    }
}
