/*
 * A page tracer whose web probe start and stop do nothing, while the ID lookups and switches
 * inherited from BizTracer still apply.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.trace.BizTracer;
import com.valvalio.common.data.IData;

public class BizEmptyPageTracer extends BizTracer {

    public void startWebProbe(String bizId, String operId, String sessionId,
            String clientIp, String url, String menuId, IData param) {
    }

    public void stopWebProbe(boolean success) {
    }
}
