package com.valvalio.biz.bean.staticparam;

import com.valvalio.biz.bean.BizBean;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.database.dao.DAOManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StaticParamBean extends BizBean {

    private static final Logger log = Logger.getLogger(StaticParamBean.class);

    /**
     * 查询所有静态表数据
     *
     * @return
     * @throws Exception
     */
    public IDataset queryAllStaticData() throws Exception {
        // Bound to the "cen1" data source; the other lookups take the data source from the caller.
        StaticParamDAO dao = (StaticParamDAO) DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllStaticData();
    }

    /**
     * 查询静态数据
     *
     * @param type_id
     * @return
     * @throws Exception
     */
    public IDataset queryStatics(String type_id) throws Exception {
        StaticParamDAO dao = (StaticParamDAO) DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryStatics(type_id);
    }

    /**
     * Unlike the other lookups, this one goes through the bean's own createDAO on the "common"
     * data source and selects the statement by table name plus sqlref.
     */
    public IDataset queryStatics(String tablename, IData param, String sqlref) throws Exception {
        StaticParamDAO dao = this.createDAO(StaticParamDAO.class, "common");
        return dao.queryListByCodeCode(tablename, sqlref, param);
    }

    /**
     * Single-key shortcut that always reads from the "cen1" data source.
     */
    public String getStaticValue(String table_name, String key, String name, String value) throws Exception {
        return this.getStaticValue("cen1", table_name, new String[]{key},
                name, new String[]{value});
    }

    /**
     * Looks up one row by primary key and returns its column "name" as a String, or null when any
     * value is blank or no row matches. Pairs keys[i] with values[i], so keys must be at least as
     * long as values.
     */
    public String getStaticValue(String datasource, String table_name, String[] keys, String name, String[] values)
            throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("查询静态参数表:" + table_name);
        }

        IData data = new DataMap();
        // A blank value ends the lookup with null before any DAO is created, so no query runs with
        // a partial key.
        for (int i = 0; i < values.length; i++) {
            if (StringUtils.isBlank(values[i])) {
                return null;
            } else {
                data.put(keys[i], values[i]);
            }
        }

        StaticParamDAO dao = (StaticParamDAO) DAOManager.createDAO(StaticParamDAO.class, datasource);
        IData element = dao.queryByPK(table_name, data, keys);

        return element == null ? null : (String) element.get(name);
    }

    /**
     * 查询整张静态参数表
     *
     * @param datasource
     * @param table_name
     * @param key
     * @param name
     * @return
     * @throws Exception
     */
    public IDataset queryListByTable(String datasource, String table_name, String key, String name) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("查询静态参数表:" + table_name);
        }

        StaticParamDAO dao = (StaticParamDAO) DAOManager.createDAO(StaticParamDAO.class, datasource);
        return dao.queryListByTable(table_name, key, name);
    }

    /**
     * 查询整张静态参数表,按条件查询
     *
     * @param datasource
     * @param table_name
     * @param key
     * @param name
     * @param columns
     * @param values
     * @return
     * @throws Exception
     */
    public IDataset queryListByTable(String datasource, String table_name, String key, String name, String[] columns,
                                     String[] values) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("查询静态参数表:" + table_name);
        }

        StaticParamDAO dao = (StaticParamDAO) DAOManager.createDAO(StaticParamDAO.class, datasource);
        return dao.queryListByTable(table_name, key, name, columns, values);
    }
}
