/*
 * Handles home and favorite menu operations for a staff member, each time through a MenuDAO
 * created for the "sys" key. Adding a favorite first prunes saved favorites whose right code the
 * current visitor lacks. It then enforces a limit of 60 and rejects a duplicate before inserting.
 * Blank staff or menu ids are checked before any DAO call is made.
 */
package com.valvalio.biz.bean.menu;

import com.valvalio.biz.bean.BizBean;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.util.Utility;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.privm.CheckPriv;

import java.util.ArrayList;

public class MenuBean extends BizBean {

    /**
     * A null or empty staffId is reported through Utility.error before the DAO is created.
     */
    public IDataset queryHomeMenus(String staffId) throws Exception {
        if (staffId == null || "".equals(staffId)) {
            Utility.error("员工工号丢失");
        }
        MenuDAO dao = DAOManager.createDAO(MenuDAO.class, "sys");
        return dao.queryHomeMenus(staffId);
    }

    public IDataset queryFavoriteMenus(String staffId) throws Exception {
        if (staffId == null || "".equals(staffId)) {
            Utility.error("员工工号丢失");
        }
        MenuDAO dao = DAOManager.createDAO(MenuDAO.class, "sys");
        return dao.queryFavoriteMenus(staffId);
    }

    public void addFavoriteMenu(String staffId, String menuId) throws Exception {
        MenuDAO dao = DAOManager.createDAO(MenuDAO.class, "sys");
        ArrayList<String> delMenus = new ArrayList<String>();
        IDataset menus = this.queryFavoriteMenus(staffId);
        IData menu = null;
        String rightCode = null;

        if (menus != null && menus.size() > 0) {
            // Walks the list backwards so that removing an entry does not shift the entries not
            // yet visited.
            for (int i = menus.size() - 1; i >= 0; i--) {
                menu = menus.getData(i);
                rightCode = menu.getString("RIGHT_CODE");
                // Favorites without a right code are always kept. The permission check uses the
                // visit's staff id rather than the staffId argument.
                if (rightCode == null || "".equals(rightCode) || CheckPriv.checkPermission(this.getVisit().getStaffId(), rightCode, "F"))
                    continue;
                delMenus.add(menu.getString("MENU_ID"));
                menus.remove(menu);
            }
            if (delMenus.size() > 0) {
                String dels[] = new String[delMenus.size()];
                delMenus.toArray(dels);
                // Revoked favorites are deleted from the table as well as the in-memory list, so
                // the count below reflects only the ones kept.
                this.deleteFavoriteMenus(staffId, dels);
            }
        }

        int count = menus != null ? menus.size() : 0;
        // With 59 favorites left the new one is added as the 60th; with 60 the call is rejected.
        if (count >= 60) {
            Utility.error("最多只能收藏60个菜单！");
        }

        IData data = new DataMap();
        data.put("MENU_ID", menuId);
        data.put("CREATE_STAFF_ID", staffId);
        data.put("DEPART_ID", this.getVisit().getDepartId());
        data.put("CITY_CODE", this.getVisit().getCityCode());
        data.put("EPARCHY_CODE", this.getVisit().getStaffEparchyCode());
        // The primary-key lookup runs before CREATE_TIME is added, so the creation time plays no
        // part in the duplicate check.
        if (dao.queryByPK("TF_F_FAVORITE_MENU", data) != null) {
            Utility.error("该菜单已经收藏过了！");
        }

        data.put("CREATE_TIME", TimeUtil.getSysTime());
        dao.insert("TF_F_FAVORITE_MENU", data);
    }

    public void deleteFavoriteMenus(String staffId, String menus[]) throws Exception {
        MenuDAO dao = DAOManager.createDAO(MenuDAO.class, "sys");
        // Builds one key row per menu id, all for the same staff member, and deletes them in a
        // single DAO call. A null array throws NullPointerException.
        IDataset dataset = new DatasetList();

        for (int i = 0; i < menus.length; i++) {
            IData data = new DataMap();
            data.put("MENU_ID", menus[i]);
            data.put("CREATE_STAFF_ID", staffId);
            dataset.add(data);
        }
        dao.delete("TF_F_FAVORITE_MENU", dataset);
    }

    /**
     * 根据菜单编号获取菜单对应的权限编号
     * 
     * @param menuId
     *            菜单编号
     * @return 权限编号
     * @throws Exception
     */
    public String queryMenuRightCodeById(String menuId) throws Exception {
        // A null or whitespace-only id returns null without touching the database.
        if (menuId == null || "".equals(menuId.trim())) {
            return null;
        }
        MenuDAO dao = DAOManager.createDAO(MenuDAO.class, "sys");
        return dao.queryMenuRightCodeById(menuId);
    }

}
