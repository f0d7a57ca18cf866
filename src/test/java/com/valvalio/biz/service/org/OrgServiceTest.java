/*
 * Checks the organisation pickers, grant lookups and staff queries against fixed test data of
 * areas, departments, staff and grants. column joins one field of every row with commas, so each
 * assertion pins both which rows come back and their order, and an empty result gives the empty
 * string.
 */
package com.valvalio.biz.service.org;

import static com.valvalio.biz.ServiceCalls.call;
import static com.valvalio.biz.ServiceCalls.callPage;
import static com.valvalio.biz.ServiceCalls.firstValue;
import static com.valvalio.biz.ServiceCalls.input;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.service.client.ServiceFactory;

public class OrgServiceTest {

    private static String column(IDataset rows, String name) {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            // The comma goes before every value but the first, so rows 0731 and 0732 give
            // 0731,0732.
            values.append(i > 0 ? "," : "").append(rows.getData(i).getString(name));
        }
        return values.toString();
    }

    @Test
    public void pickersListAreasDepartmentsAndStaff() throws Exception {
        assertEquals("0731,0732", column(call("SYS_Org_GetAreasByParent", "TEST0001", "AREA_CODE", "DEMO").getData(), "AREA_CODE"));
        // By grant, the granted area comes first and 7311 follows it.
        assertEquals("0731,7311", column(call("SYS_Org_GetAreasByGrant", "TEST0001", "GRANTS", "0731").getData(), "AREA_CODE"));
        // MODE sets how PARENT_ID is read: a department id in dept mode, an area code in manager
        // mode.
        assertEquals("00002,00003", column(call("SYS_Org_GetDeptsByParent", "TEST0001", "MODE", "dept", "PARENT_ID", "00001")
                .getData(), "DEPART_ID"));
        assertEquals("00003", column(call("SYS_Org_GetDeptsByParent", "TEST0001", "MODE", "manager", "PARENT_ID", "0731")
                .getData(), "DEPART_ID"));
        assertEquals("00002,00004", column(call("SYS_Org_GetDeptsByGrant", "TEST0001", "GRANTS", "00002").getData(), "DEPART_ID"));
        assertEquals("0732", firstValue(call("SYS_Org_GetAreaByStaff", "TEST0001", "STAFF_ID", "TEST0002"), "AREA_CODE"));

        // staff of area 0731 and the areas below it, one on each page
        IDataOutput page = callPage("SYS_Org_QueryStaffs", "TEST0001", 2, 1, "AREA_CODE", "0731");
        assertEquals("TEST0003", firstValue(page, "STAFF_ID"));
        assertEquals("2", page.getHead().getString("X_RESULTCOUNT"));
    }

    @Test
    public void grantsAreKeptPerStaff() throws Exception {
        // The privileges come back as one comma-joined string in GRANT_PRIVS.
        assertEquals("0731,0732", firstValue(call("SYS_Org_GetGrantPrivsByStaff", "TEST0001", "GRANT_CLASS", "1",
                "GRANT_TYPE", "2"), "GRANT_PRIVS"));
        // TEST0002's grant on 0731 has expired
        assertEquals("0732", firstValue(call("SYS_Org_GetGrantPrivsByStaff", "TEST0002", "GRANT_CLASS", "1",
                "GRANT_TYPE", "2"), "GRANT_PRIVS"));
        assertEquals("CM0001", firstValue(call("SYS_Org_GetGrantPrivsByStaff", "TEST0001", "GRANT_TO", "TEST0002",
                "GRANT_CLASS", "2"), "GRANT_PRIVS"));
    }

    @Test
    public void theRootAreaFollowsTheStaffsOrganisationRight() throws Exception {
        // ORG_LISTALL: the province; ORG_LIST_AREA: the staff's own city
        assertEquals("DEMO", firstValue(call("SYS_Org_GetRootAreaByGrant", "TEST0001"), "ROOT_AREA"));
        // Built by hand because the CITY_CODE head entry must be set before the call is made.
        DataInput input = input("TEST0002");
        input.getHead().put("CITY_CODE", "0732");
        assertEquals("0732", firstValue(ServiceFactory.call("SYS_Org_GetRootAreaByGrant", input), "ROOT_AREA"));
    }

    @Test
    public void staffListsKeepToTheDepartmentsBelowAndLeaveOutWhoLeft() throws Exception {
        // TEST0004 of department 00004 (below 00002) has left the company
        assertEquals("TEST0002", column(call("SYS_Org_QueryStaffs", "TEST0001", "DEPART_ID", "00002").getData(), "STAFF_ID"));
        // DIMISSION_TAG 1 turns the list to staff who have left.
        assertEquals("TEST0004", column(call("SYS_Org_QueryStaffs", "TEST0001", "DEPART_ID", "00002",
                "DIMISSION_TAG", "1").getData(), "STAFF_ID"));
        // An area with no staff gives no rows, so column returns the empty string.
        assertEquals("", column(call("SYS_Org_QueryStaffs", "TEST0001", "AREA_CODE", "9999").getData(), "STAFF_ID"));
    }
}
