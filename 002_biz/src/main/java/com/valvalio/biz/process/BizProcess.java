/*
 * Base process for business-layer calls. A static block registers services and resolves central
 * configuration once, when the class loads. Instances hold a route id and user and trade eparchy
 * codes. Static helpers reach the current request's visit, and instance helpers give the session
 * cache and the permission check. getVisit casts the inherited visit to BizVisit, and hasPriv
 * calls getStaffId on it, so a visit must already exist for the current request.
 */
package com.valvalio.biz.process;

import com.valvalio.biz.BizSessionCache;
import com.valvalio.biz.BizVisit;
import com.valvalio.biz.service.BizServiceRegister;
import com.valvalio.biz.service.route.IRoute;
import com.valvalio.biz.util.Utility;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.data.impl.DataHelper;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.common.logger.Logger;
import com.valvalio.privm.CheckPriv;
import com.valvalio.service.ServiceManager;
import com.valvalio.service.process.BaseProcess;
import com.valvalio.service.protocol.config.impl.DefaultCenterResolver;
import com.valvalio.service.session.SessionManager;

/**
 * 业务层API
 * 
 */
@Logger(logger = BizProcessLogger.class)
public class BizProcess extends BaseProcess implements IRoute
{

    private static final long serialVersionUID = -2154713818247299108L;

    private final static org.apache.log4j.Logger log = org.apache.log4j.Logger
            .getLogger(BizProcess.class);

    /**
     * Creates the register and resolver before calling register and resolve. The final log line
     * shows ServiceManager's load-finished flag.
     */
    static
    {
        try
        {
            log.info("开始注册服务...");
            log.info("服务注册实现类：" + BizServiceRegister.class.getName());
            log.info("中心化配置解析类：" + DefaultCenterResolver.class.getName());
            ServiceManager.createRegister(BizServiceRegister.class.getName());
            ServiceManager.createResolver(DefaultCenterResolver.class.getName());
            ServiceManager.register();
            ServiceManager.resolve();
            log.info("服务注册完成[" + ServiceManager.isLoadFinish() + "]");

        } catch (Exception e)
        {
            log.error("进程启动异常，进程退出", e);
            // Any startup failure ends the whole JVM with exit code -1, so no process runs with
            // services left unregistered.
            System.exit(-1);
        }
    }

    /**
     * Set only through the protected setRouteId and read through getRouteId.
     */
    private String routeId;

    private String userEparchyCode;
    private String tradeEparchyCode;

    public String getRouteId()
    {
        return this.routeId;
    }

    public String getUserEparchyCode()
    {
        return this.userEparchyCode;
    }

    public String getTradeEparchyCode()
    {
        return this.tradeEparchyCode;
    }

    public void setUserEparchyCode(String userEparchyCode)
    {
        this.userEparchyCode = userEparchyCode;
    }

    public void setTradeEparchyCode(String tradeEparchyCode)
    {
        this.tradeEparchyCode = tradeEparchyCode;
    }

    /**
     * 设置路由
     */
    protected void setRouteId(String route)
    {
        this.routeId = route;
    }

    /**
     * 获取请求Visit对象
     * 
     * @return
     */
    public static BizVisit getVisit()
    {
        return (BizVisit) BaseProcess.getVisit();
    }

    /**
     * 创建Visit对象，已存在时直接返回
     * 
     * @param head
     * @return
     * @throws Exception
     */
    public IVisit createVisit(IData head) throws Exception
    {
        // An existing visit for the request is reused. Only when none exists is one built from the
        // head and the inherited group.
        if (getVisit() != null)
        {
            return getVisit();
        }
        return Utility.createVisitByHead(head, getGroup());
    }

    /**
     * 获取会话处理类
     * 
     * @return
     */
    public BizSessionCache getSessionCache()
    {
        // Builds a new cache object on each call, keyed by the current session id.
        return new BizSessionCache(SessionManager.getInstance().getId());
    }

    /**
     * 权限判断
     * 
     * @param privs 权限表达式
     * @return
     * @throws Exception
     */
    public boolean hasPriv(String privs) throws Exception
    {
        // Uses the current visit's staff id and privilege type "F". It calls CheckPriv directly
        // rather than through PrivCheckerFactory.
        return CheckPriv.checkPermission(getVisit().getStaffId(), privs, "F");
    }

    /**
     * 创建IDataInput对象
     * 
     * @return
     * @throws Exception
     */
    public static IDataInput createDataInput() throws Exception
    {
        // Chains to the full overload with an empty DataMap and no pagination, which binds the
        // current visit.
        return createDataInput(new DataMap());
    }

    /**
     * 创建IDataInput对象
     * 
     * @param params
     * @return
     * @throws Exception
     */
    public static IDataInput createDataInput(IData params) throws Exception
    {
        return createDataInput(params, null);
    }

    /**
     * 创建IDataInput对象
     * 
     * @param params
     * @param pagination
     * @return
     * @throws Exception
     */
    public static IDataInput createDataInput(IData params, Pagination pagination) throws Exception
    {
        return DataHelper.createDataInput(getVisit(), params, pagination);
    }
}
