/*
 * Abstract base for business services. It implements IRoute by holding a route id and user and
 * trade eparchy codes that subclasses set through the protected setters; BizRoute reads them when
 * the session's peek returns such a service. Visits are built from a request header together with
 * the subsystem passed to setGroup, and privilege checks use the current visit's staff id. The
 * class annotations name BizServiceLogger and BizServiceTracer.
 */
package com.valvalio.biz.service;

import com.valvalio.biz.BizSessionCache;
import com.valvalio.biz.BizVisit;
import com.valvalio.biz.service.route.IRoute;
import com.valvalio.biz.util.Utility;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.logger.Logger;
import com.valvalio.common.trace.Tracer;
import com.valvalio.privm.CheckPriv;
import com.valvalio.service.BaseService;
import com.valvalio.service.session.SessionManager;

/**
 * 业务服务基类
 * 
 */
@Logger(logger = BizServiceLogger.class)
@Tracer(tracer = BizServiceTracer.class)
public abstract class BizService extends BaseService implements IRoute {
	private static final long serialVersionUID = 1L;
	private String subsys;
	private String routeId;
	public static final String SEPARATOR_COMMA = ",";
	private String userEparchyCode;
	private String tradeEparchyCode;

	@Override
	public void initialize(IData input) throws Exception {
		// The parent initialisation runs first, and BizServiceLogger.touch, whose body is empty,
		// runs after it.
		super.initialize(input);
		BizServiceLogger.touch(input);
	}

	/**
	 * Empty trace hooks that subclasses may override.
	 */
	public void startTrace() {
	}

	public void stopTrace(boolean success) {
	}

	@Override
	public String getRouteId() {
		return routeId;
	}

	@Override
	public String getUserEparchyCode() {
		return userEparchyCode;
	}

	@Override
	public String getTradeEparchyCode() {
		return tradeEparchyCode;
	}

	protected void setRouteId(String route) {
		this.routeId = route;
	}
	protected void setTradeEparchyCode(String tradeEparchyCode) {
		this.tradeEparchyCode = tradeEparchyCode;
	}
	protected void setUserEparchyCode(String userEparchyCode) {
		this.userEparchyCode = userEparchyCode;
	}

	public static BizVisit getVisit() {
		return (BizVisit) BaseService.getVisit();
	}

	/**
	 * Each call creates a new BizSessionCache keyed by the current session id; no instance is
	 * kept.
	 */
	public static BizSessionCache getSessionCache() {
		return new BizSessionCache(SessionManager.getInstance().getId());
	}

	public IVisit createVisit(IData head) throws Exception {
		// subsys is null until setGroup has been called, and that value is passed on to
		// Utility.createVisitByHead.
		BizVisit visit = Utility.createVisitByHead(head, subsys);
		return visit;
	}

	public void setGroup(String group) {
		subsys = group;
	}

	public boolean hasPriv(String privs) throws Exception {
		// Checks the given privileges for the current visit's staff id, passing the fixed flag "F"
		// to CheckPriv.
		return CheckPriv.checkPermission(getVisit().getStaffId(), privs, "F");
	}

	@Override
	public void destroy(IDataInput input, IDataOutput output) throws Exception {
		super.destroy(input, output);
	}
}
