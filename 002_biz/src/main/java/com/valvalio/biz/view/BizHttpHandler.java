/*
 * An HTTP handler base tied by annotations to BizHttpHandlerLogger, BizHttpHandlerTracer and
 * BizHandlerPrivChecker. It reads the menu, page and login-log identifiers from short request
 * parameters and falls back to longer names. It sets no-cache headers before each method unless
 * browser caching is enabled, and it checks staff permissions. startTrace and stopTrace open and
 * close a handler probe on the class's tracer. Both read handler.trace.enable on every call.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.BizEnv;
import com.valvalio.biz.BizLog;
import com.valvalio.biz.BizVisit;
import com.valvalio.biz.view.safe.BizHandlerPrivChecker;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.logger.Logger;
import com.valvalio.common.trace.AbstractTracer;
import com.valvalio.common.trace.ITracer;
import com.valvalio.common.trace.Tracer;
import org.apache.commons.lang3.StringUtils;
import com.valvalio.privm.CheckPriv;
import com.valvalio.web.BaseContext;
import com.valvalio.web.BaseHttpHandler;
import com.valvalio.web.view.safe.PrivChecker;

import javax.servlet.http.HttpServletResponse;

@Logger(logger = BizHttpHandlerLogger.class)
@Tracer(tracer = BizHttpHandlerTracer.class)
@PrivChecker(checker = BizHandlerPrivChecker.class)
public class BizHttpHandler extends BaseHttpHandler implements IBizCommon {

    public static final String LOG_TYPE_HANDLER = BizLog.LOG_TYPE_HTTP_HANDLER;

    public int getType() {
        return 0;
    }

    @Override
    @Deprecated
    public BaseContext getContext() {
        return super.getContext();
    }

    @Override
    public BizVisit getVisit() {
        IVisit visit = super.getVisit();
        // Assumes the base visit is a BizVisit. Any other IVisit type throws ClassCastException.
        return (visit != null ? (BizVisit) visit : null);
    }

    public boolean hasPriv(String privs) throws Exception {
        // Checks with the current staff ID and the fixed mode "F". Without a visit, getVisit
        // returns null and this throws NullPointerException.
        return CheckPriv.checkPermission(getVisit().getStaffId(), privs, "F");
    }

    @Override
    public boolean beforeMethodInvoke() throws Exception {
        // Runs the base checks first and returns their result unchanged. The headers are set
        // whatever that result is.
        boolean ret = super.beforeMethodInvoke();

        if (!enableBrowserCache()) {
            HttpServletResponse response = getResponse();
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Expires", "-1");
        }

        return ret;
    }

    @Override
    public String getMenuId() {
        // Prefers the short m parameter and falls back to MENU_ID when m is blank. Returns empty
        // text when both are missing.
        String menu_id = super.getContext().getParameter("m", "");
        // 兼容Handler
        if (StringUtils.isBlank(menu_id)) {
            menu_id = super.getContext().getParameter("MENU_ID", "");
        }
        return menu_id;
    }

    @Override
    public String getPageName() {
        // Tries p, then page, then service. Only the service value has a leading page/ removed, so
        // service=page/order.Main gives order.Main.
        String page = super.getContext().getParameter("p", "");
        // 兼容Handler
        if (StringUtils.isBlank(page)) {
            page = super.getContext().getParameter("page", "");
        }
        // 兼容Handler
        if (StringUtils.isBlank(page)) {
            page = super.getContext().getParameter("service", "");
            if (page.startsWith("page/")) {
                page = page.substring(5);
            }
        }
        return page;
    }

    @Override
    public String getLoginLogId() {
        // Prefers l and falls back to LOGIN_LOG_ID when l is blank.
        String logLoginId = super.getContext().getParameter("l", "");
        // 兼容Handler
        if (StringUtils.isBlank(logLoginId)) {
            logLoginId = super.getContext().getParameter("LOGIN_LOG_ID", "");
        }
        return logLoginId;
    }

    @Override
    public IData getRequestData() {
        IData data = null;
        try {
            data = getData();
        } catch (Exception e) {
        }

        return data;
    }

    public void startTrace() {
        // If reading the switch throws, tracing stays off for this call.
        boolean enable = false;
        try {
            enable = BizEnv.getEnvBoolean("handler.trace.enable", false);
        } catch (Exception e) {
            enable = false;
        }
        if (!enable) {
            return;
        }

        IData param = null;
        try {
            // If collecting the request data fails, an empty map is traced instead, so the probe
            // still starts.
            param = getData();
        } catch (Exception e) {
            param = new DataMap();
        }

        // No probe is started and no headers are written when no tracer is found for this handler
        // class.
        ITracer tracer = AbstractTracer.getTracer(this.getClass());
        if (null != tracer) {
            tracer.startHandlerProbe(this.getClass().getName(), param);
            // 向客户端写跟踪头信息
            getResponse().setHeader("X-Trace-Id", tracer.getTraceId());
            getResponse().setHeader("X-Trace-BrowserId",
                    tracer.getBrowserId());
        }
    }

    public void stopTrace(boolean success) {
        boolean enable = false;
        try {
            enable = BizEnv.getEnvBoolean("handler.trace.enable", false);
        } catch (Exception e) {
            enable = false;
        }
        if (!enable) {
            return;
        }

        // Stops the probe only when the switch is on and a tracer exists.
        ITracer tracer = AbstractTracer.getTracer(this.getClass());
        if (null != tracer) {
            tracer.stopHandlerProbe(success);
        }
    }
}
