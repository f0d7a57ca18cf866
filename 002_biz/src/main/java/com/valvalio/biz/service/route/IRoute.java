/*
 * Exposes the route id and the user and trade area codes a task carries.
 */
package com.valvalio.biz.service.route;

public interface IRoute {

	String getRouteId();
	String getUserEparchyCode();
	String getTradeEparchyCode();
}
