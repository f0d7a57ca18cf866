/*
 * Static helpers that read routing data for the current request. The first three cast the object
 * from SessionManager's peek to IRoute and return its route id or eparchy codes, so that object
 * must implement IRoute, as BizService does. getCustomRoute leaves the whole decision to
 * BizRouteFactory.
 */
package com.valvalio.biz.service;

import com.valvalio.biz.BizVisit;
import com.valvalio.biz.service.route.BizRouteFactory;
import com.valvalio.biz.service.route.IRoute;
import com.valvalio.common.data.IData;
import com.valvalio.service.session.SessionManager;

public class BizRoute {
	/**
	 * The class holds only static methods, so it is never instantiated.
	 */
	private BizRoute() {

	}

	/**
	 * 获取路由编号
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getRouteId() throws Exception {
		IRoute route = (IRoute) SessionManager.getInstance().peek();
		return route.getRouteId();
	}

	/**
	 * 获取业务用户所属地市
	 * 
	 * @return
	 */
	public static String getUserEparchyCode() {
		IRoute route = (IRoute) SessionManager.getInstance().peek();
		return route.getUserEparchyCode();
	}

	/**
	 * 获取业务请求所在地市
	 * 
	 * @return
	 */
	public static String getTradeEparchyCode() {
		IRoute route = (IRoute) SessionManager.getInstance().peek();
		return route.getTradeEparchyCode();
	}

	/**
	 * 获取路由
	 * 
	 * @param serviceClass
	 * @param visit
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public static String getCustomRoute(Class<?> ruleClass, BizVisit visit, IData param) throws Exception {
		return BizRouteFactory.getRoute(ruleClass, visit, param);
	}
}
