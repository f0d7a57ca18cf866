/*
 * Gives page code one object for code-table lookups, server dates, error signalling and file
 * metadata, bound to the BizPage passed in at construction. Lookups keyed by a table name pass
 * that page's current visit into StaticUtil, while the type-id lookups do not. The date methods
 * fill in defaults for format and time source before calling TimeUtil, and abort and error forward
 * to Utility unchanged. getFtpFile returns a map with FILE_NAME filled in on every path, never
 * null.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.util.StaticUtil;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.util.IFileAction;
import com.valvalio.common.util.Utility;
import com.valvalio.common.util.parser.ImpExpUtil;

import java.util.Map;

public class PageUtil
{
    /**
     * The visit is read from this page on each call, so lookups follow whichever visit the page
     * holds at that moment.
     */
    private BizPage page = null;

    public PageUtil(BizPage page)
    {
        this.page = page;
    }

    /**
     * Lookups by type_id and data_id go to StaticUtil without the visit.
     */
    public String getStaticValue(String type_id, String data_id)
            throws Exception
    {
        return StaticUtil.getStaticValue(type_id, data_id);
    }

    public String getStaticValue(String table_name, String key, String name,
            String value) throws Exception
    {
        return StaticUtil.getStaticValue(page.getVisit(), table_name, key,
                name, value);
    }

    public String getStaticValue(String table_name, String[] keys,
            String name, String[] values) throws Exception
    {
        return StaticUtil.getStaticValue(page.getVisit(), table_name, keys,
                name, values);
    }

    /**
     * The datasource variants name the data source explicitly; the others leave that choice to
     * StaticUtil.
     */
    public String getStaticValueDataSource(String datasource,
            String table_name, String key, String name, String value)
            throws Exception
    {
        return StaticUtil.getStaticValueDataSource(page.getVisit(), datasource,
                table_name, key, name, value);
    }

    public String getStaticValueDataSource(String datasource,
            String table_name, String[] keys, String name, String[] values)
            throws Exception
    {

        return StaticUtil.getStaticValueDataSource(page.getVisit(), datasource,
                table_name, keys, name, values);
    }

    public IDataset getStaticList(String type_id) throws Exception
    {
        return StaticUtil.getStaticList(type_id);
    }

    public IDataset getStaticList(String type_id, String data_id)
            throws Exception
    {
        return StaticUtil.getStaticList(type_id, data_id);
    }

    public IDataset getStaticListByParent(String type_id, String pdata_id)
            throws Exception
    {
        return StaticUtil.getStaticListByParent(type_id, pdata_id);
    }

    /**
     * The getList variants pass the visit and narrow by one column/value pair or by parallel
     * column and value arrays.
     */
    public IDataset getList(String table_name, String key, String name)
            throws Exception
    {
        return StaticUtil.getList(page.getVisit(), table_name, key, name);
    }

    public IDataset getList(String table_name, String key, String name,
            String column, String value) throws Exception
    {
        return StaticUtil.getList(page.getVisit(), table_name, key, name,
                column, value);
    }

    public IDataset getList(String table_name, String key, String name,
            String[] columns, String[] values) throws Exception
    {
        return StaticUtil.getList(page.getVisit(), table_name, key, name,
                columns, values);
    }

    public IDataset getListDataSource(String datasource, String table_name,
            String key, String name) throws Exception
    {
        return StaticUtil.getListDataSource(page.getVisit(), datasource,
                table_name, key, name);
    }

    public IDataset getListDataSource(String datasource, String table_name,
            String key, String name, String column, String value)
            throws Exception
    {
        return StaticUtil.getListDataSource(page.getVisit(), datasource,
                table_name, key, name, column, value);
    }

    public IDataset getListDataSource(String datasource, String table_name,
            String key, String name, String[] columns, String[] values)
            throws Exception
    {
        return StaticUtil.getListDataSource(page.getVisit(), datasource,
                table_name, key, name, columns, values);
    }

    /**
     * isLocal is handed to TimeUtil unchanged; the overloads below default it to false and the
     * format to "yyyy-MM-dd", or to "yyyy-MM-dd HH:mm:ss" for getSysTime.
     */
    public String getSysDate(String format, boolean isLocal) throws Exception
    {
        return TimeUtil.getSysDate(format, isLocal);
    }

    public String getSysDate(String format) throws Exception
    {
        return TimeUtil.getSysDate(format, false);
    }

    public String getSysDate(boolean isLocal) throws Exception
    {
        return TimeUtil.getSysDate("yyyy-MM-dd", isLocal);
    }

    public String getSysDate() throws Exception
    {
        return TimeUtil.getSysDate("yyyy-MM-dd", false);
    }

    public String getSysTime(boolean isLocal) throws Exception
    {
        return TimeUtil.getSysDate("yyyy-MM-dd HH:mm:ss", isLocal);
    }

    public String getSysTime() throws Exception
    {
        return TimeUtil.getSysDate("yyyy-MM-dd HH:mm:ss", false);
    }

    public void abort(String message) throws Exception
    {
        Utility.abort(message);
    }

    public void error(String message) throws Exception
    {
        Utility.error(message);
    }

    /**
     * Returns file metadata for fileId, turning every failure into a map whose FILE_NAME describes
     * it instead of throwing.
     */
    public IData getFtpFile(String fileId) throws Exception
    {
        IData data = null;

        // A null or empty id yields FILE_NAME "" without touching the file action.
        if (fileId == null || fileId.length() <= 0)
        {
            data = new DataMap();
            data.put("FILE_NAME", "");
            return data;
        }

        try
        {
            // The file action gets this page's visit before the query runs.
            IFileAction fa = ImpExpUtil.getImpExpManager().getFileAction();
            fa.setVisit(page.getVisit());
            Map<String, Object> file = fa.query(fileId);
            if (file != null)
            {
                // A result that already is an IData is returned as is; any other map is wrapped in
                // a DataMap.
                if (file instanceof IData)
                {
                    return (IData) file;
                }
                else
                {
                    return new DataMap(file);
                }
            }
        }
        catch (Exception e)
        {
            // Query failures are only printed, then handled like a missing file.
            e.printStackTrace();
        }

        // data is still null on each path that reaches here, so the result is the not-found text
        // with the id in brackets, e.g. for F01 the FILE_NAME ends in "[F01]".
        if (null == data || data.isEmpty())
        {
            data = new DataMap();
            data.put("FILE_NAME", "找不到文件信息[" + fileId + "]");
            return data;
        }

        return data;
    }
}
