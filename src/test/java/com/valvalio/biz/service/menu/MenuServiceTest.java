/*
 * Inserts the same favourite menu for two staff, deletes it for one through
 * SYS_Menu_DeleteFavoriteMenus and checks the other keeps it, then reads menu right codes and one
 * staff's full menu list.
 */
package com.valvalio.biz.service.menu;

import static com.valvalio.biz.ServiceCalls.call;
import static com.valvalio.biz.ServiceCalls.firstValue;
import static com.valvalio.biz.ServiceCalls.queryValue;
import static com.valvalio.biz.ServiceCalls.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collection;

import org.junit.Test;

/**
 * Favourites are listed and added through MenuDAO.queryFavoriteMenus (START WITH ... CONNECT BY),
 * which H2 cannot run; the list, the add and the pruning of favourites whose right the staff lost
 * are therefore not run here (see the README).
 */
public class MenuServiceTest {

    @Test
    public void favouritesAreDeletedPerStaffAndMenuRightsAreRead() throws Exception {
        // The two rows differ only in staff, department and area, so the delete must filter by the
        // calling staff.
        update("insert into TF_F_FAVORITE_MENU (MENU_ID, CREATE_STAFF_ID, DEPART_ID, CITY_CODE, EPARCHY_CODE, CREATE_TIME)"
                + " values ('1003', ?, '00002', '0732', '0732', SYSDATE)", "TEST0002");
        update("insert into TF_F_FAVORITE_MENU (MENU_ID, CREATE_STAFF_ID, DEPART_ID, CITY_CODE, EPARCHY_CODE, CREATE_TIME)"
                + " values ('1003', ?, '00001', '0731', '0731', SYSDATE)", "TEST0001");
        try {
            call("SYS_Menu_DeleteFavoriteMenus", "TEST0002", "MENU_IDS", "1003");
            assertNull(queryValue("select MENU_ID from TF_F_FAVORITE_MENU where MENU_ID = '1003' and CREATE_STAFF_ID = ?", "TEST0002"));
            assertEquals("1003", queryValue("select MENU_ID from TF_F_FAVORITE_MENU where MENU_ID = '1003' and CREATE_STAFF_ID = ?", "TEST0001"));
        } finally {
            // Removes both staff's rows whether or not the asserts passed, so later runs start
            // without them.
            update("delete from TF_F_FAVORITE_MENU where MENU_ID = '1003'");
        }

        assertEquals("SYS_FAVORITE", firstValue(call("SYS_Menu_QueryMenuRightCodeById", "TEST0001", "MENU_ID", "1003"), "RIGHT_CODE"));
        // An unknown menu id yields null rather than an error.
        assertNull(firstValue(call("SYS_Menu_QueryMenuRightCodeById", "TEST0001", "MENU_ID", "9999"), "RIGHT_CODE"));

        // STAFF_MENUS is a collection in the first row; the expected text below depends on its
        // iteration order.
        Collection<?> menus = (Collection<?>) call("SYS_Menu_GetAllStaffMenu", "TEST0001", "STAFF_ID", "TEST0002")
                .getData().first().get("STAFF_MENUS");
        assertEquals("[1000, 1001, 1002, 1003]", menus.toString());
    }
}
