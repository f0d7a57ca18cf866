package com.valvalio.biz.service.menu;

import com.valvalio.biz.bean.menu.MenuBean;
import com.valvalio.biz.service.BizService;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.util.Utility;
import com.valvalio.privm.CheckPriv;
import com.valvalio.service.bean.BeanManager;

import java.util.Set;

public class MenuService extends BizService {
    private static final long serialVersionUID = 1L;

    public IDataset getAllStaffMenu(IData data) throws Exception {
        String staffId = data.getString("STAFF_ID");
        if (staffId == null || "".equals(staffId)) {
            Utility.error("参数STAFF_ID不能为空");
        }

        IData ret = new DataMap();

        Set<String> menus = CheckPriv.getAllStaffMenu(staffId);
        if (menus != null) {
            ret.put("STAFF_MENUS", menus);
        }

        return new DatasetList(ret);
    }

    public IDataset queryFavoriteMenus(IData data) throws Exception {
        String staffId = data.getString("STAFF_ID");
        if (staffId == null || "".equals(staffId)) {
            staffId = getVisit().getStaffId();
        }

        MenuBean menuBean = (MenuBean) BeanManager.createBean(MenuBean.class);
        IDataset menus = menuBean.queryFavoriteMenus(staffId);

        IData menu = null;
        String rightCode = null;
        if (menus != null && menus.size() > 0) {
            for (int i = menus.size() - 1; i >= 0; i--) {
                menu = menus.getData(i);
                rightCode = menu.getString("RIGHT_CODE");
                if (rightCode != null && !"".equals(rightCode)) {
                    // 检查该工号是否有权限，有则可用，否则删除该收藏项
                    if (!CheckPriv.checkPermission(staffId, rightCode, "F")) {
                        menus.remove(menu);
                    }
                }
            }
        }
        return menus;
    }

    public IDataset addFavoriteMenu(IData data) throws Exception {
        String staffId = data.getString("STAFF_ID");
        String menuId = data.getString("MENU_ID");
        if (staffId == null || "".equals(staffId)) {
            staffId = getVisit().getStaffId();
        }
        if (menuId == null || "".equals(menuId)) {
            Utility.error("参数MENU_ID不能为空");
        }

        MenuBean menuBean = (MenuBean) BeanManager.createBean(MenuBean.class);
        menuBean.addFavoriteMenu(staffId, menuId);
        return null;
    }

    public IDataset deleteFavoriteMenus(IData data) throws Exception {
        String staffId = data.getString("STAFF_ID");
        if (staffId == null || "".equals(staffId)) {
            staffId = getVisit().getStaffId();
        }
        String menuIds = data.getString("MENU_IDS");
        if (menuIds == null || "".equals(menuIds)) {
            Utility.error("参数MENU_IDS不能为空");
        }

        MenuBean menuBean = (MenuBean) BeanManager.createBean(MenuBean.class);
        menuBean.deleteFavoriteMenus(staffId, menuIds.split(","));
        return null;
    }
}
