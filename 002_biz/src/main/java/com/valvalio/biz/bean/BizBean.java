/*
 * Static helpers for business beans: createDAO picks a database connection name for the current
 * visit's subsystem, either its default or one found through its route group and a route id, and
 * hands it to DAOManager; createDataInput wraps parameters and optional pagination together with
 * the current visit.
 */
package com.valvalio.biz.bean;

import com.valvalio.biz.BizVisit;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.impl.DataHelper;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.database.config.DBRouteCfg;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.database.dao.IBaseDAO;
import com.valvalio.service.bean.BaseBean;

public class BizBean extends BaseBean
{
    public static <Type extends IBaseDAO> Type createDAO(Class<Type> clazz) throws Exception
    {
        return createDAO(clazz, null);
    }

    public static <Type extends IBaseDAO> Type createDAO(Class<Type> clazz, String routeId) throws Exception
    {
        // The subsystem code is read from the current visit and drives both lookup paths.
        String subsys = getVisit().getSubSysCode();
        // 如果路由ID为空
        if (null == routeId || "".equals(routeId))
        {
            // 获取默认连接名
            String conn = DBRouteCfg.getDefault(subsys);
            // An empty or null default name fails with NullPointerException rather than returning
            // a DAO without a connection.
            if (null == conn || conn.length() == 0)
            {
                throw new NullPointerException("根据子系统编码获取默认连接名为空，子系统编码为：" + subsys);
            }
            return DAOManager.createDAO(clazz, conn);
        }
        else
        {
            // 获取子系统路由组
            String group = DBRouteCfg.getGroup(subsys);
            if (null == group || group.length() == 0)
            {
                throw new NullPointerException("根据子系统编码获取路由组为空，子系统编码为：" + subsys);
            }
            // 根据路由组和路由id获取连接名
            String conn = DBRouteCfg.getRoute(group, routeId);
            // The route lookup takes two steps, subsystem to group and then group plus route id to
            // connection name, and an empty result at either step throws.
            if (null == conn || conn.length() == 0)
            {
                throw new NullPointerException("根据路由" + routeId + "获取连接名为空，子系统编码为：" + subsys);
            }
            return DAOManager.createDAO(clazz, conn);
        }
    }

    public static BizVisit getVisit()
    {
        return (BizVisit) BaseBean.getVisit();
    }

    public static IDataInput createDataInput()
    {
        // Without parameters an empty DataMap is used.
        return createDataInput(new DataMap());
    }

    public static IDataInput createDataInput(IData params)
    {
        return createDataInput(params, null);
    }

    public static IDataInput createDataInput(IData params, Pagination pagination)
    {
        return DataHelper.createDataInput(getVisit(), params, pagination);
    }
}
