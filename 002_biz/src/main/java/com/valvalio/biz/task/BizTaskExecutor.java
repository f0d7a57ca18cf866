/*
 * Runs asynchronous business tasks. The public doAsyncTask takes a task id and a parameter map,
 * seeds the trade and user area codes, and stores the task's subsystem code. It then builds a
 * BizVisit from the message head and runs the subclass's execute through AppInvoker with a
 * timeout. Blank visit fields are filled from the TRADE_* parameters before the call. An exception
 * from these steps goes to the subclass's doTaskError with the task log id and is then rethrown,
 * so both abstract methods see the same wrapped parameters.
 */
package com.valvalio.biz.task;

import com.valvalio.biz.BizSessionCache;
import com.valvalio.biz.BizVisit;
import com.valvalio.biz.service.route.IRoute;
import com.valvalio.biz.util.Utility;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.mq.client.config.AsyncTask;
import com.valvalio.mq.client.config.ClientRuntimeEnv;
import com.valvalio.mq.client.consume.AsyncTaskExecutor;
import com.valvalio.service.session.SessionManager;
import com.valvalio.service.session.app.AppInvoker;

import java.util.Map;

import org.apache.log4j.Logger;

public abstract class BizTaskExecutor extends AsyncTaskExecutor implements IRoute {
	/* 日志 */
	private static final transient Logger log = Logger
			.getLogger(BizTaskExecutor.class);

	// long ,5分钟超时
	private static final long DEFAULT_TIMEOUT = 300;
	// 系统编码
	private String subsysCode;
	// 路由
	private String routeId;

	// 用户地市
	private String userEparchyCode;
	// 交易地市
	private String tradeEparchyCode;

	@Override
	public String getUserEparchyCode() {
		return this.userEparchyCode;
	}
	@Override
	public String getTradeEparchyCode() {
		return this.tradeEparchyCode;
	}
	public void setUserEparchyCode(String eparchyCode) {
		this.userEparchyCode = eparchyCode;
	}
	public void setTradeEparchyCode(String tradeEparchyCode) {
		this.tradeEparchyCode = tradeEparchyCode;
	}

	public String getSubsysCode() {
		return subsysCode;
	}

	private void setSubsysCode(String subsysCode) {
		this.subsysCode = subsysCode;
	}

	@Override
	public String getRouteId() {
		return this.routeId;
	}

	public void setRouteId(String route) {
		this.routeId = route;
	}

	/**
	 * 获取Biz访问对象
	 * 
	 * @return
	 */
	public static BizVisit getVisit() {
		return (BizVisit) SessionManager.getInstance().getVisit();
	}

	/**
	 * 后台任务入口，执行失败时进行异常处理后再抛出
	 */
	@Override
	public void doAsyncTask(String taskId, Map<String, Object> param) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("后台任务启动参数:" + param.toString());
			log.debug("设置任务默认路由[" + taskId + "][" + this.getClass() + "][" + this.getRouteId() + "]");
		}
		// One DataMap wraps the parameters and is passed to initialize, execute and doTaskError
		// alike.
		IData data = new DataMap(param);
		try {
			try {
				/** 0, 初始化交易地市和用户地市 */
				initialize(data);
				/** 1, 设置任务入口系统编码 */
				AsyncTask task = ClientRuntimeEnv.getInstance().getAsyncTaskById(taskId);

				if (log.isDebugEnabled()) {
					log.debug("设置Task子系统编码:" + taskId + "@" + task.getSubSysCode());
				}

				// Must run before the private doAsyncTask, which builds the visit with this
				// subsystem code.
				setSubsysCode(task.getSubSysCode());

				/** 2, 后台任务参数处理 */
				doAsyncTask(data);

			} catch (Exception e) {

				/** 5, 后台任务执行异常处理 */
				doTaskError(getTaskLogId(), data, e);
				// Rethrown after doTaskError so the caller still sees the failure; if doTaskError
				// itself throws, that exception replaces this one.
				throw e;
			}
		} catch(Throwable t){
			throw t;
		}
	}

	/**
	 * 执行后台任务. <br>
	 * 
	 * @param data
	 * @return
	 * @throws Exception
	 */
	private boolean doAsyncTask(IData data) throws Exception {

		// -获取超时时间（默认5分钟）
		long timeout = this.getTimeoutSecond();
		// For example, a timeout of 0 or -1 becomes 300, the five minutes named above; any
		// positive value passes through unchanged.
		if (timeout <= 0) {
			timeout = DEFAULT_TIMEOUT;
		}
		try {
			// 1===============初始化调用=================
			/** 1, 根据任务消息的请求头创建Visit对象 */
			BizVisit visit = Utility.createVisitByHead(data,
					this.getSubsysCode());

			// 后台任务 Visit
			String tradeCityCode = data.getString("TRADE_CITY_CODE");
			// Values from the message head win; a parameter only fills a visit field that is null
			// or empty.
			if (null == visit.getCityCode() || visit.getCityCode().length() == 0) {
				visit.setCityCode(tradeCityCode);
			}

			String tradeDepartId = data.getString("TRADE_DEPART_ID");
			if (null == visit.getDepartId() || visit.getDepartId().length() == 0) {
				visit.setDepartId(tradeDepartId);
			}

			String tradeStaffId = data.getString("TRADE_STAFF_ID");
			if (null == visit.getStaffId() || visit.getStaffId().length() == 0) {
				visit.setStaffId(tradeStaffId);
			}

			// TRADE_EPARCHY_CODE fills both the staff and the login area code whenever either is
			// blank.
			String eparchyCode = data.getString("TRADE_EPARCHY_CODE");
			if (null == visit.getStaffEparchyCode()
					|| visit.getStaffEparchyCode().length() == 0) {
				visit.setStaffEparchyCode(eparchyCode);
			}
			if (null == visit.getLoginEparchyCode()
					|| visit.getLoginEparchyCode().length() == 0) {
				visit.setLoginEparchyCode(eparchyCode);
			}

			// Stores the same parameter value initialize already set, so getTradeEparchyCode is
			// unchanged by this step.
			setTradeEparchyCode(eparchyCode);

			// execute is invoked by name with data as its only argument, so the subclass's
			// execute(IData) signature must stay as declared.
			AppInvoker.invoke(visit, this, "execute", new Object[] { data },
					timeout);

			return true;
		} catch (Exception e) {

			String message = e.getMessage();
			// An exception whose message contains ']超时[' is replaced by a fixed user-facing
			// timeout message, and the original cause is not attached.
			if (message != null && message.indexOf("]超时[") != -1) {
				throw new Exception("异步任务超时，请修改查询条件或联系系统管理员！");
			}

			throw e;
		}
	}

	/**
	 * 执行后台事务
	 * 
	 * @param
	 * @return
	 */
	public abstract boolean execute(IData data) throws Exception;

	/**
	 * 执行后台任务异常处理
	 * 
	 * @param
	 * @throws Exception
	 */
	public abstract void doTaskError(String taskLogId, IData data, Exception e) throws Exception;

	/**
	 * Sets both the trade and user area codes to TRADE_EPARCHY_CODE; being public and non-final,
	 * subclasses can override it to derive them differently.
	 */
	public void initialize(IData data) throws Exception {
		String tradeEparchyCode = data.getString("TRADE_EPARCHY_CODE");
		setTradeEparchyCode(tradeEparchyCode);
		setUserEparchyCode(tradeEparchyCode);
	}
	
	/**
	 * 获取会话缓存<br>
	 */
	public BizSessionCache getSessionCache() {
		// Creates a new BizSessionCache for the current session id on every call instead of
		// holding one.
		String sessionId = SessionManager.getInstance().getId();
		BizSessionCache cache = new BizSessionCache(sessionId);
		return cache;
	}
}
