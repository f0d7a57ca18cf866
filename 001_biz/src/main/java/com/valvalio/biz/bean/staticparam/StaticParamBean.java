/*
 * Looks up rows and single values in static parameter tables. Each method gets a StaticParamDAO
 * for a named datasource and hands the query to it. That datasource is cen1 by default, common for
 * the SQL-reference query, or one the caller passes. getStaticValue also rejects blank inputs and
 * picks one column out of the row found by primary key.
 */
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

    public StaticParamBean() {
    }

    public IDataset queryAllStaticData() throws Exception {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllStaticData();
    }

    public IDataset queryStatics(String type_id) throws Exception {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryStatics(type_id);
    }

    /**
     * 按SQL引用查询指定静态参数表
     */
    public IDataset queryStatics(String tablename, IData param, String sqlref) throws Exception {
        // Unlike the other methods, this one uses the inherited createDAO and the common
        // datasource rather than DAOManager with cen1.
        StaticParamDAO dao = createDAO(StaticParamDAO.class, "common");
        return dao.queryListByCodeCode(tablename, sqlref, param);
    }

    public String getStaticValue(String table_name, String key, String name, String value) throws Exception {
        // Single-key shortcut: wraps key and value in one-element arrays and queries the cen1
        // datasource.
        return getStaticValue("cen1", table_name, new String[] { key }, name, new String[] { value });
    }

    public String getStaticValue(String datasource, String table_name, String keys[], String name, String values[]) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("\u67E5\u8BE2\u9759\u6001\u53C2\u6570\u8868:" + table_name);
        }
        IData data = new DataMap();
        for (int i = 0; i < values.length; i++) {
            // Any blank value ends the lookup with null before a DAO is created, so a value of ""
            // or " " returns null without querying. keys is read at the same index i, so it needs
            // at least as many entries as values.
            if (StringUtils.isBlank(values[i])) {
                return null;
            }

            data.put(keys[i], values[i]);
        }

        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, datasource);
        IData element = dao.queryByPK(table_name, data, keys);

        // A missing row gives null; otherwise the named column is cast to String.
        return element == null ? null : (String) element.get(name);
    }

    public IDataset queryListByTable(String datasource, String table_name, String key, String name) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("\u67E5\u8BE2\u9759\u6001\u53C2\u6570\u8868:" + table_name);
        }

        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, datasource);
        return dao.queryListByTable(table_name, key, name);
    }

    public IDataset queryListByTable(String datasource, String table_name, String key, String name, String keys[], String values[]) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("\u67E5\u8BE2\u9759\u6001\u53C2\u6570\u8868:" + table_name);
        }

        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, datasource);
        return dao.queryListByTable(table_name, key, name, keys, values);
    }
}
