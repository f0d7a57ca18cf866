package com.valvalio.biz.service.route.impl;

import com.valvalio.biz.BizVisit;
import com.valvalio.biz.service.route.IBizRouteRule;
import com.valvalio.common.data.IData;

/**
 * 根据当前的visit获取登录地市编码<br>
 * 
 */
public class RouteByStaffId implements IBizRouteRule {
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valvalio.biz.service.route.IBizRouteRule#getRoute(com.valvalio.biz.BizVisit,
	 * com.valvalio.common.data.IData)
	 */
	@Override
	public String getRoute(BizVisit visit, IData input) throws Exception {

		// 按当前工号的登录地市编码进行路由
		return visit.getLoginEparchyCode();
	}
}
