package com.valvalio.biz.service.route;

import com.valvalio.biz.BizVisit;
import com.valvalio.common.data.IData;

/**
 * 路由规则接口
 * 
 */
public interface IBizRouteRule {
	/**
	 * 获取路由目标
	 * 
	 * @param visit
	 *            服务访问对象
	 * @param input
	 *            服务请求数据
	 * @return 服务路由目标
	 * @throws Exception
	 */
	public abstract String getRoute(BizVisit visit, IData input)
			throws Exception;
}
