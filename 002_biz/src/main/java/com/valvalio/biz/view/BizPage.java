/*
 * Base class for business pages that holds the PageUtil helper, wires page logging, tracing and
 * privilege checking through its annotations, and supplies shared helpers. Service calls are built
 * through createDataInput or createServiceRequest, which copy every entry of the current BizVisit
 * into the request context or head so services see who is calling. Rendering adds the browser
 * trace script for page requests, a staff watermark script and, unless caching is allowed,
 * no-cache headers, while startTrace and stopTrace bracket a request when web.trace.enable is on.
 * The page-flow configuration is loaded lazily and cached per page instance. login and logout here
 * only call Utility.error, so login pages such as BizLoginPage override them.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.BizEnv;
import com.valvalio.biz.BizSessionCache;
import com.valvalio.biz.BizVisit;
import com.valvalio.biz.data.ServiceRequest;
import com.valvalio.biz.priv.PrivCheckerFactory;
import com.valvalio.biz.view.safe.BizPagePrivChecker;
import com.valvalio.common.BaseException;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.logger.Logger;
import com.valvalio.common.trace.AbstractTracer;
import com.valvalio.common.trace.ITracer;
import com.valvalio.common.trace.Tracer;
import com.valvalio.common.util.Utility;
import org.apache.commons.lang3.StringUtils;
import com.valvalio.service.client.ServiceFactory;
import com.valvalio.web.BaseContext;
import com.valvalio.web.BasePage;
import com.valvalio.web.view.safe.PrivChecker;
import com.wade.web.pageflow.FlowConfig;
import com.wade.web.pageflow.FlowCreatorFactory;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.PageService;
import org.apache.tapestry.event.PageEvent;

/**
 * 业务页面的基类，提供业务处理过程中所需的数据和公共方法
 * 
 */
@Logger(logger = BizPageLogger.class)
@Tracer(tracer = BizPageTracer.class)
@PrivChecker(checker = BizPagePrivChecker.class)
public abstract class BizPage extends BasePage implements IBizCommon {

    /**
     * Helper shared by subclasses for error reporting and aborts, built with this page.
     */
    public PageUtil pageutil = new PageUtil(this);

    @Override
    @Deprecated
    public BaseContext getContext() {
        return super.getContext();
    }

    @Override
    public void pageBeginRender(PageEvent event) {
        super.pageBeginRender(event);
        IEngineService service = event.getRequestCycle().getService();
        // Only full page renders (PageService) get the browser trace script; other engine services
        // skip it.
        if (service != null && service instanceof PageService) {
            this.addResBeforeBodyEnd("biz/scripts/browsertrace.js", true, false);
        }
    }

    public void startTrace() {
        // Tracing stays off unless web.trace.enable is true, and a failure reading the setting
        // also counts as off.
        boolean enable = false;
        try {
            enable = BizEnv.getEnvBoolean("web.trace.enable", false);
        } catch (Exception e) {
            // ignore
            enable = false;
        }
        if (!enable) {
            return;
        }

        // If request data cannot be read, an empty map is used, so service and listener are empty
        // and the traced url is just ":".
        IData param = null;
        try {
            param = getData();
        } catch (Exception e) {
            param = new DataMap();
        }
        ITracer tracer = AbstractTracer.getTracer(this.getClass());
        if (null != tracer) {
            String bizId = this.getVisit().getXBizId();
            String operId = this.getVisit().getStaffId();
            HttpSession session = getSession();
            // sessionId stays empty when there is no session.
            String sessionId = "";
            if (null != session) {
                sessionId = getSession().getId();
            }
            String service = param.getString("service", "");
            String listener = param.getString("listener", "");
            String clientIp = this.getClientIP();
            String url = service + ":" + listener;
            String menuId = getMenuId();
            tracer.startWebProbe(bizId, operId, sessionId, clientIp, url, menuId, param);
            // The trace and browser ids go back as response headers and, for page renders, also as
            // window.X_Trace_Id and window.X_Trace_BrowserId so page scripts can read them.
            this.getResponse().setHeader("X-Trace-Id", tracer.getTraceId());
            this.getResponse().setHeader("X-Trace-BrowserId", tracer.getBrowserId());
            IEngineService engineService = this.getRequestCycle().getService();
            if (engineService != null && engineService instanceof PageService) {
                StringBuilder script = new StringBuilder();
                script.append("window.X_Trace_Id='" + tracer.getTraceId() + "';");
                script.append("window.X_Trace_BrowserId='" + tracer.getBrowserId() + "';");
                this.addScriptAfterBodyBegin("_trace_id", script.toString());
            }
        }
    }

    public void stopTrace() {
        boolean enable = false;
        try {
            enable = BizEnv.getEnvBoolean("web.trace.enable", false);
        } catch (Exception e) {
            // ignore
            enable = false;
        }
        if (!enable) {
            return;
        }

        ITracer tracer = AbstractTracer.getTracer(this.getClass());
        if (null != tracer) {
            // The probe is closed as successful unless the render was flagged as failed; the flag
            // is then reset, so a later stopTrace on this page starts from not failed.
            tracer.stopWebProbe(!isRenderFailed());
        }

        this.setRenderFailed(false);
    }

    /**
     * 是否在页面上显示工号水印 子类可重写该方法
     * 
     */
    public boolean enableWaterMark() {
        return true;
    }

    /**
     * 初始化水印
     */
    protected void initWaterMark() {
        if (!enableWaterMark()) {
            return;
        }
        // A watermark needs the global watermark.open property to be exactly "true", a validated
        // visit and a non-empty staff id.
        boolean open = "true".equals(GlobalCfg.getProperty("watermark.open", "false"));
        if (open) {
            BizVisit visit = this.getVisit();
            if (visit == null || !visit.isValidate()) {
                return;
            }
            String staffId = this.getVisit().getStaffId();
            String logId = this.getVisit().getLoginLogId();
            if (staffId == null || "".equals(staffId)) {
                return;
            }
            // Example with the default properties: staff S01 with login log L9 gives
            // /static/wade/watermark/S01.png?v=L9; without a log id the ?v part is left out.
            StringBuilder url = new StringBuilder();
            url.append(GlobalCfg.getProperty("watermark.static.path", "/static/wade/watermark/"));
            url.append(staffId);
            url.append(GlobalCfg.getProperty("watermark.suffix", ".png"));
            if (logId != null && !"".equals(logId)) {
                url.append("?v=");
                url.append(this.getVisit().getLoginLogId());
            }
            StringBuilder script = new StringBuilder();
            // When $.fn.wade is set and below 5, the background goes on document.body; otherwise
            // it goes on document.documentElement.
            script.append("$.style( $.fn.wade && $.fn.wade < 5 ? document.body : document.documentElement, \"background-image\",\"url("
                    + url.toString() + ")\");\r\n");
            this.addScriptBeforeBodyEnd("_waterMarkInit", script.toString());

        }
    }

    @Override
    protected void firePageValidate() {
        // After the parent's validation, the three no-cache headers are added unless
        // enableBrowserCache allows caching.
        super.firePageValidate();

        // HTTP/1.1：Cache-Control(no-cache)
        if (!enableBrowserCache()) {
            HttpServletResponse response = this.getResponse();
            response.setHeader("Cache-Control", "no-cache");
            // HTTP/1.0：Pragma(no-cache)
            response.setHeader("Pragma", "no-cache");
            // 防止代理服务器缓存
            response.setHeader("Expires", "-1");
        }
    }

    @Override
    public void renderPage(IMarkupWriter writer, IRequestCycle cycle) {
        // The watermark script is queued before super.renderPage, so it is present when the page
        // output is written.
        this.initWaterMark();
        super.renderPage(writer, cycle);
    }
    
    public PageUtil getPageUtil() {
       return this.pageutil;
    }

    /**
     * 获取业务相关的Visit实例
     * 
     * @return
     */
    @Override
    public BizVisit getVisit() {
        // Casts the framework visit to BizVisit; most helpers here call methods on it directly,
        // and only createDataInput, initWaterMark and reportError check it for null.
        IVisit visit = super.getVisit();
        return visit != null ? (BizVisit) visit : null;
    }

    /**
     * 判断员工是否拥有某项权限
     * 
     * @param privId
     *            权限ID
     * @return
     */
    public boolean hasPriv(String privId) throws Exception {
        // "F" is the privilege type used by the one-argument form.
        return this.hasPriv(privId, "F");
    }

    /**
     * 判断员工是否拥有某项权限
     * 
     * @param privId
     *            权限ID
     * @param privType
     *            权限类型
     * @return
     */
    public boolean hasPriv(String privId, String privType) throws Exception {
        BizVisit visit = getVisit();
        String staffId = visit.getStaffId();
        // Needs a visit; the check is done by the checker from PrivCheckerFactory for the visit's
        // staff id.
        return PrivCheckerFactory.getPrivChecker().hasPriv(staffId, privId, privType);
    }

    /**
     * 创建业务请求对象
     * 
     * @param params
     * @param pagin
     *            分页名称
     * @return
     */
    public ServiceRequest createServiceRequest(IData params, String pagin) throws Exception {
        ServiceRequest request = new ServiceRequest();
        request.setData(params);
        // pagin names the pagination to attach; every visit entry is copied into the request head,
        // so a visit must exist.
        request.setPagination(this.getPagination(pagin));

        request.getHead().putAll(getVisit().getAll());

        return request;
    }

    /**
     * 创建业务请求对象
     * 
     * @param conds
     * @param istrim
     * @param pagin
     * @return
     */
    public ServiceRequest createServiceRequest(String conds, boolean istrim, String pagin) throws Exception {
        ServiceRequest request = new ServiceRequest();
        request.setData(this.getData(conds, istrim));
        request.setPagination(this.getPagination(pagin));

        request.getHead().putAll(getVisit().getAll());

        return request;
    }

    /**
     * 创建服务数据输入对象
     * 
     * @param params
     * @param pagin
     *            分页名称
     * @return
     */
    public IDataInput createDataInput(IData params, String pagin) {
        // The context gets every visit entry when there is a visit, plus X_PAGENAME; pagination is
        // attached only when a name is given.
        IData ctx = new DataMap();
        BizVisit visit = this.getVisit();

        if (visit != null) {
            ctx.putAll(visit.getAll());
        }

        ctx.put("X_PAGENAME", this.getPageName());

        DataInput input = new DataInput(ctx, params);
        if (pagin != null) {
            input.setPagination(super.getContext().getPagination(pagin));
        }
        return input;
    }

    /**
     * 创建服务数据输入对象
     * 
     * @param conds
     * @param istrim
     * @param pagin
     * @return
     */
    public IDataInput createDataInput(String conds, boolean istrim, String pagin) {
        IData ctx = new DataMap();
        IData data = new DataMap();
        BizVisit visit = this.getVisit();

        if (visit != null) {
            ctx.putAll(visit.getAll());
        }

        ctx.put("X_PAGENAME", this.getPageName());

        DataInput input = new DataInput(ctx, data);
        // conds is a comma-separated list of names passed to getData, and the results are merged
        // in order, so a key from a later name overwrites an earlier one; a null or empty conds
        // takes all request data.
        if (conds != null && !"".equals(conds)) {
            String[] cond = conds.split(",");
            for (String c : cond) {
                input.getData().putAll(super.getContext().getData(c, istrim));
            }
        }
        else {
            input.getData().putAll(super.getContext().getData());
        }
        if (pagin != null) {
            input.setPagination(super.getContext().getPagination(pagin));
        }
        return input;
    }

    /**
     * 用户登录
     * 
     * @param cycle
     */
    public void login(IRequestCycle cycle) throws Exception {
        // Pages that handle login must override this; the base version only calls Utility.error.
        Utility.error("不允许调用基类的login方法");
    }

    /**
     * 退出登录
     * 
     * @param cycle
     */
    public void logout(IRequestCycle cycle) throws Exception {
        Utility.error("不允许调用基类的logout方法");
    }

    /**
     * 获取会话缓存
     * 
     * @return
     */
    public BizSessionCache getSessionCache() {
        // Keyed by the current session id, so a session must exist.
        return new BizSessionCache(this.getSession().getId());
    }

    /**
     * 获取菜单ID
     * 
     * @return
     */
    @Override
    public String getMenuId() {
        // The short parameter m wins; MENU_ID is read only when m is blank, giving an empty string
        // when neither is sent.
        String menu_id = super.getContext().getParameter("m", "");
        if (StringUtils.isBlank(menu_id)) {
            menu_id = super.getContext().getParameter("MENU_ID", "");
        }
        return menu_id;
    }

    /**
     * 获取登录日志ID
     * 
     * @return
     */
    @Override
    public String getLoginLogId() {

        // l is read first, and LOGIN_LOG_ID only when l is blank; the result is empty when neither
        // is sent.
        String logLoginId = super.getContext().getParameter("l", "");
        
        if (StringUtils.isBlank(logLoginId)) {
            logLoginId = super.getContext().getParameter("LOGIN_LOG_ID", "");
        }

        return logLoginId;
    }

    @Override
    public IData getRequestData() {
        IData data = null;
        try {
            // Returns null instead of throwing when request data cannot be read.
            data = this.getData();
        }
        catch (Exception e) {
            // do nothing
        }

        return data;

    }

    /**
     * 设置流程缓存,以便于在其他的位置访问
     */
    private FlowConfig config = null;

    public FlowConfig getConfig() {
        // Loaded once from the page's .pf file through FlowCreatorFactory and cached; a load
        // failure is rethrown as BaseException naming the file, and the cache stays empty so the
        // next call tries again.
        if (config == null) {
            try {
                config = FlowCreatorFactory.create(this.getPageName());
            }
            catch (Exception e) {
                throw new BaseException("the pageflow config file " + this.getPageName() + ".pf not exist");
            }

            return config;
        }
        else {
            return config;
        }
    }

    /**
     * 是否包含有流程配置文件,如果包含返回true,否则返回false
     * 
     * @return
     */
    public boolean isPageFlow() {
        try {
            // Any load failure is treated as meaning the page has no flow.
            return getConfig() != null;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * 设置流程配置
     * 
     * @param config
     */
    public void setConfig(FlowConfig config) {
        // Replaces the cached config; setting null makes the next getConfig load it again.
        this.config = config;
    }

    public void reportError(IRequestCycle cycle) throws Exception {
        IData data = getData();
        // Without ERROR_ID the report is dropped; STAFF_ID from the visit is added only when the
        // request did not send one and a visit exists.
        String errorId = data.getString("ERROR_ID");
        if (null == errorId || "".equals(errorId)) {
            return;
        }

        if (!data.containsKey("STAFF_ID") && null != getVisit()) {
            data.put("STAFF_ID", this.getVisit().getStaffId());
        }

        ServiceFactory.call("SYS_Logger_ReportError", createDataInput(data));
    }
}
