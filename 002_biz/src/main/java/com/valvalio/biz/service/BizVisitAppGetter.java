/*
 * Supplies the visit by reading it from the current SessionManager session on each call.
 */
package com.valvalio.biz.service;

import com.valvalio.biz.IVisitGetter;
import com.valvalio.common.data.IVisit;
import com.valvalio.service.session.SessionManager;

/**
 * 从当前会话中获取访问对象
 * 
 */
public class BizVisitAppGetter implements IVisitGetter {
	@Override
	public IVisit getVisit() throws Exception {
		return SessionManager.getInstance().getVisit();
	}
}
