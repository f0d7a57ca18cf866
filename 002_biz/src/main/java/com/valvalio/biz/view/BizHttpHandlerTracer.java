/*
 * A tracer for HTTP handlers whose probe start and stop defer to the behaviour inherited from
 * BizTracer, unlike the empty page tracer, which does nothing.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.trace.BizTracer;
import com.valvalio.common.data.IData;

public class BizHttpHandlerTracer extends BizTracer {

    @Override
    public void startHandlerProbe(String handler, IData param) {
        super.startHandlerProbe(handler, param);
    }

    @Override
    public void stopHandlerProbe(boolean success) {
        super.stopHandlerProbe(success);
    }

}
