/*
 * Returns the current visit, using the app getter on AppSession threads and the web getter
 * otherwise; both getters are created on the first call.
 */
package com.valvalio.biz;

import com.valvalio.biz.service.BizVisitAppGetter;
import com.valvalio.biz.view.BizVisitWebGetter;
import com.valvalio.service.session.app.AppSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BizVisitGetter {
    private static final Logger log = LoggerFactory.getLogger(BizVisitGetter.class);
    
    private static IVisitGetter appgetter=null;
    private static IVisitGetter webgetter=null;

    public static BizVisit getVisit() throws Exception {
        try {
        	if(null==appgetter){
        		appgetter=new BizVisitAppGetter();
        	}
        	if(null==webgetter){
        		webgetter=new BizVisitWebGetter();
        	}
        	// The choice depends only on the runtime type of the current thread.
        	Thread thread=Thread.currentThread();
        	if(thread instanceof AppSession){
        		return (BizVisit)appgetter.getVisit();
        	}
        	return (BizVisit)webgetter.getVisit();
        } catch (Exception e) {
        	log.error("获取上下文异常，不影响系统运行", e);
        	return null;
        }
    }

}
