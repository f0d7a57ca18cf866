// Stand-in for the framework class com.valvalio.service.server.bcc.ServiceBCCIntercept (the framework itself is not available).
package com.valvalio.service.server.bcc;

/**
 * A flow-control intercept of main service calls (classes named by setting
 * {@code service.bcc.intercept}). Arguments: [0] service name, [1] input head (IData), [2] input
 * data (IData), [3] client address (head X_FORWARDED_FOR, may be null); invokeAfter also gets
 * [4] the output (IDataOutput, null when the call failed). Returning false from invokeBefore
 * refuses the call.
 */
public class ServiceBCCIntercept {

    public ServiceBCCIntercept() {
    }

    public boolean invokeBefore(Object... args) throws Exception {
        return true;
    }

    public boolean invokeAfter(Object... args) throws Exception {
        return true;
    }
}
