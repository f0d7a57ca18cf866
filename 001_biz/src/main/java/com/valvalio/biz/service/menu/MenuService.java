/*
 * Handles menu permissions and each staff member's favourite menus. Permission sets and checks
 * come from CheckPriv, while favourites are stored and read through a MenuBean obtained from
 * BeanManager. Favourite lookups are filtered by CheckPriv, so a stored favourite whose right code
 * the staff no longer passes is dropped from the result. A blank STAFF_ID falls back to the
 * visiting staff everywhere except getAllStaffMenu.
 */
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

	/**
	 * 输入参数STAFF_ID为用户编码。输出记录中的STAFF_MENUS为用户具有的菜单权限集合。
	 */
	public IDataset getAllStaffMenu(IData data) throws Exception {
		String staff_id = data.getString("STAFF_ID");
		if(staff_id == null || "".equals(staff_id)) {
			Utility.error("参数STAFF_ID不能为空");
		}

		IData ret = new DataMap() ;
		Set<String> list = CheckPriv.getAllStaffMenu(staff_id) ;
		// When CheckPriv returns null, the record is still returned, just without STAFF_MENUS.
		if(list != null) {
			ret.put("STAFF_MENUS", list) ;
		}
		return new DatasetList(ret) ;
	}
	
	/**
	 * 根据员工id查询个人收藏菜单
	 */
	public IDataset queryFavoriteMenus(IData data) throws Exception {
		String staff_id = data.getString("STAFF_ID");
		if(staff_id == null || "".equals(staff_id)){
			staff_id = getVisit().getStaffId() ;
		}
		
		MenuBean bean = BeanManager.createBean(MenuBean.class);
		IDataset menus = bean.queryFavoriteMenus(staff_id);
		IData menu = null ;
		String rightCode = null ;
		if(menus != null && menus.size() > 0){
			// Iterates backwards so that removing an entry does not shift the indexes still to be
			// visited. For example, with three menus, removing index 2 leaves indexes 0 and 1 in
			// place.
			for(int i=menus.size()-1; i>=0; i--){
				menu = menus.getData(i);
				rightCode = menu.getString("RIGHT_CODE");
				// Menus without a RIGHT_CODE are kept without a check.
				if(rightCode != null && !"".equals(rightCode)){
					// The check uses mode "F", and a menu that fails it is dropped from the
					// returned dataset.
					if(!CheckPriv.checkPermission(staff_id, rightCode, "F")){
						menus.remove(menu);
					}
				}
			}
		}
		return menus;
	}
	/**
	 * 添加菜单收藏
	 */
	public IDataset addFavoriteMenu(IData data) throws Exception {
		String staff_id = data.getString("STAFF_ID");
		String menu_id = data.getString("MENU_ID");
		if(staff_id == null || "".equals(staff_id)){
			staff_id = getVisit().getStaffId() ;
		}
		if(menu_id==null || "".equals(menu_id)){
			Utility.error("参数MENU_ID不能为空");
		}
		MenuBean bean = BeanManager.createBean(MenuBean.class);
		bean.addFavoriteMenu(staff_id, menu_id);
		return null;
	}
	/**
	 * 根据菜单编号删除菜单收藏
	 */
	public IDataset deleteFavoriteMenus(IData data) throws Exception {
		String staff_id = data.getString("STAFF_ID");
		if(staff_id == null || "".equals(staff_id)){
			staff_id = getVisit().getStaffId();
		}
		
		String menu_ids = data.getString("MENU_IDS");
		if(menu_ids == null || "".equals(menu_ids)){
			Utility.error("参数MENU_IDS不能为空");
		}
		
		MenuBean bean = BeanManager.createBean(MenuBean.class);
		// MENU_IDS is comma-separated, so "m1,m2" becomes two ids.
		bean.deleteFavoriteMenus(staff_id, menu_ids.split(","));
		return null;
	}
	
	/**
	 * 根据菜单编码返回菜单的权限编码
	 */
    public IDataset queryMenuRightCodeById(IData data) throws Exception {
        String menu_id = data.getString("MENU_ID");
        MenuBean bean = BeanManager.createBean(MenuBean.class);
        String rightCode = bean.queryMenuRightCodeById(menu_id);
        // Always returns exactly one row, with RIGHT_CODE set to whatever the bean returned.
        IDataset ret = new DatasetList();
        IData d = new DataMap();
        d.put("RIGHT_CODE", rightCode);
        ret.add(d);
        return ret;
    }
}
