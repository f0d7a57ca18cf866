/*
 * Resolves a service's route string: the given class's name is loaded through ClazzUtil as an
 * IBizRouteRule, and that rule's getRoute receives the visit and request data. A null load raises
 * an exception naming the class.
 */
package com.valvalio.biz.service.route;

import com.valvalio.biz.BizVisit;
import com.valvalio.common.data.IData;
import com.valvalio.common.util.ClazzUtil;

import java.util.HashMap;
import java.util.Map;

public class BizRouteFactory {
	// 路由规则类缓存
	private static Map<String, IBizRouteRule> rules = new HashMap<String, IBizRouteRule>();
	static BizRouteFactory factory = new BizRouteFactory();

	/**
	 * 私有构造函数
	 */
	private BizRouteFactory() {

	}
 
	/**
	 * 通过服务处理类获取服务配置的路由信息
	 * 
	 * @param clazz
	 *            服务类
	 * @return
	 * @throws Exception
	 */
	public static String getRoute(Class<?> clazz, BizVisit visit, IData input) throws Exception {
		if (rules.containsKey(clazz)) {
			return rules.get(clazz).getRoute(visit, input);
		} else {
			// The rule is loaded by the given class's own name, so clazz must itself implement
			// IBizRouteRule or the cast fails.
			IBizRouteRule rule = (IBizRouteRule) ClazzUtil.load(clazz.getName(), null);
			if (rule == null) {
				throw new Exception("找不到业务路由[" + clazz + "]");
			}
			return rule.getRoute(visit, input);
		}
	}

}
