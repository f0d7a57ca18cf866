// Stand-in for the framework class com.valvalio.service.invoker.impl.ServiceMethodIntercept (the framework itself is not available).
package com.valvalio.service.invoker.impl;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;

/**
 * An intercept of service calls (classes named by setting {@code service.intercept}). Returning
 * false refuses the call.
 */
public abstract class ServiceMethodIntercept {

    public ServiceMethodIntercept() {
    }

    /** Before the service method runs (after the visit is bound). */
    public boolean before(String svcName, IData head, IData input) throws Exception {
        return true;
    }

    /** After the service method returned, with its output rows. */
    public boolean after(String svcName, IData head, IData input, IDataset output) throws Exception {
        return true;
    }
}
