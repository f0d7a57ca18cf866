/*
 * A service method interceptor whose before and after hooks always return true without looking at
 * the service name, header, input or output.
 */
package com.valvalio.biz.service;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.service.invoker.impl.ServiceMethodIntercept;

public class BizSvcIntercept extends ServiceMethodIntercept {
	public boolean before(String svcName, IData head, IData input) throws Exception {
		return true;
	}

	public boolean after(String svcName, IData head, IData input, IDataset output) throws Exception {
		return true;
	}
}
