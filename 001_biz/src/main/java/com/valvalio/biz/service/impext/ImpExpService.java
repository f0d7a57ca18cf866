/*
 * Exposes import/export log and task operations as service methods. Each method obtains an
 * ImpExpBean from BeanManager, reads any key it needs (LOG_ID or TASK_ID) from the input IData and
 * delegates to the bean. No state is kept between calls.
 */
package com.valvalio.biz.service.impext;

import com.valvalio.biz.bean.impexp.ImpExpBean;
import com.valvalio.biz.service.BizService;
import com.valvalio.common.data.IData;
import com.valvalio.service.bean.BeanManager;

public class ImpExpService extends BizService {

    private static final long serialVersionUID = -915178471363771481L;

    public IData queryImpExpLogById(IData input) throws Exception {
		ImpExpBean bean = BeanManager.createBean(ImpExpBean.class);
		String log_id = input.getString("LOG_ID");
		return bean.queryImpExpLogById(log_id);
    }
    
    /**
     * The input is ignored, and the id comes entirely from the bean.
     */
    public String createLogId(IData input) throws Exception {
        ImpExpBean bean = BeanManager.createBean(ImpExpBean.class);
        return bean.createLogId();
    }
    
    /**
     * Passes the whole input map to the bean and returns the string the bean produces.
     */
    public String createImpExpLog(IData input) throws Exception {
        ImpExpBean bean = BeanManager.createBean(ImpExpBean.class);
        return bean.createImpExpLog(input);
    }

	/**
	 * Returns true whenever the bean call completes, so a failure shows up only as an exception
	 * from the bean, never as false.
	 */
	public boolean updateImpExpLogById(IData input) throws Exception {
		ImpExpBean bean = BeanManager.createBean(ImpExpBean.class);
		bean.updateImpExpLogById(input);
		return true;
	}
	
    public IData queryTaskById(IData input) throws Exception {
        String taskId = input.getString("TASK_ID");
        ImpExpBean bean = BeanManager.createBean(ImpExpBean.class);
        return bean.queryTaskById(taskId);
    }
}
