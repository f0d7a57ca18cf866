package com.valvalio.biz.bean;

import com.valvalio.biz.bean.codecode.CodeCodeDAO;
import com.valvalio.biz.cache.ActCacheTablesCache;
import com.valvalio.biz.cache.ActCodeCodeCache;
import com.valvalio.biz.codecode.CCRecord;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;
import com.valvalio.cache.memcache.MemCacheFactory;
import com.valvalio.cache.memcache.interfaces.IMemCache;
import com.valvalio.common.config.SystemCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.database.util.SQLParser;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * DAO variant that reads SQL text and table versions from the ACT caches instead of the CRM ones,
 * and loads CODE_CODE rows through the "cen2" route when the local cache is off.
 */
public class ActBizDAO extends BizDAO
{
    private static final transient Logger log = Logger.getLogger(ActBizDAO.class);

    /**
     * 根据表名和SQL引用，获取SQL语句。
     * 如果配置系统缓存，则从系统缓存中读取，若没有读到，则报NullPointerException
     * 如果没有配置系统缓存，则直接从CODE_CODE表中查询出来，若没有获取到，则报NullPointerException
     * */
    @Override
    public String getSqlByCodeCode(String tabname, String sqlref) throws Exception
    {
        if( SystemCfg.isLocalCacheOn )
        {
            IReadOnlyCache cache = CacheFactory.getReadOnlyCache(ActCodeCodeCache.class);
            // The cache key is the table name and SQL reference joined by '^', e.g. "T1^SEL_ALL";
            // it must match the key format the code cache was loaded with.
            CCRecord record = (CCRecord) cache.get(tabname + '^' + sqlref);
            if( null == record )
            {
                throw new NullPointerException("在CODE_CODE中找不到SQL语句! TAB_NAME:" + tabname + ",SQL_REF:"
                        + sqlref);
            }
            return record.getSqlStmt();
        }
        else
        {
            // With the local cache off, every call queries CODE_CODE directly on the "cen2" route,
            // so there is a database round trip per statement lookup.
            CodeCodeDAO dao = createDAO(CodeCodeDAO.class, "cen2");
            IDataset datas = dao.queryList("select SQL_STMT from CODE_CODE where TAB_NAME = ? and SQL_REF = ?",
                    new Object[] { tabname, sqlref });
            // A missing row and a row with a null SQL_STMT both raise NullPointerException, with
            // different messages, so callers cannot tell them apart by type.
            if( datas.size() == 0 )
            {
                throw new NullPointerException("在CODE_CODE中找不到SQL语句! TAB_NAME:" + tabname + ",SQL_REF:"
                        + sqlref);
            }
            String sqlStmt = (String) datas.get(0, "SQL_STMT");
            if( null == sqlStmt )
            {
                throw new NullPointerException("CODE_CODE中语句为空! TAB_NAME:" + tabname + " SQL_REF:"
                        + sqlref);
            }
            return sqlStmt;
        }
    }

    /**
     * 根据表名和SQL引用，执行SQL语句，并返回List结果
     * 如果打开系统缓存，则先从系统缓存中读取语句（若没读到，则报错），然后通过查询语句去查询缓存（若命中缓存，
     * 则直接返回缓存结果），若没有命中，则执行语句，返回结果，并根据具体语句中的定义，视情况进行缓存；如果没有打开
     * 系统缓存，则直接从CODE_CODE中获取语句，并执行，返回结果，不进行结果缓存。
     * */
    @Override
    public IDataset queryListByCodeCode(String tabname, String sqlref, IData param, Pagination pagination)
            throws Exception
    {
        // Result caching needs both flags on; with only isLocalCacheOn set, the statement still
        // comes from the local cache through getSqlByCodeCode, but results are never cached.
        if( SystemCfg.isLocalCacheOn && SystemCfg.isCodeCodeCacheOn )
        {
            long start = System.currentTimeMillis();
            IReadOnlyCache codecodeCache = CacheFactory.getReadOnlyCache(ActCodeCodeCache.class);
            CCRecord record = (CCRecord) codecodeCache.get(tabname + '^' + sqlref);
            if( null == record )
            {
                throw new NullPointerException("在CODE_CODE中找不到SQL语句! TAB_NAME:" + tabname + ",SQL_REF:"
                        + sqlref);
            }
            IMemCache memCache = null;
            String cacheKey = null;
            if( record.isCache() )
            {
                // Unlike BizDAO, a null memcache returned here is not checked, so a missing
                // "codecode_cache" pool fails on the get below.
                memCache = MemCacheFactory.getCache("codecode_cache");
                cacheKey = buildCacheKey(tabname, sqlref, param, pagination, record);
                IDataset datas = (IDataset) memCache.get(cacheKey);
                if( null != datas )
                {
                    if( log.isDebugEnabled() )
                    {
                        log.debug("hit ccd_cache[" + tabname + "," + sqlref + "], costtime:"
                                + (System.currentTimeMillis() - start) + "ms");
                    }
                    return datas;
                }
            }
            // Runs on a cache miss and whenever the record is not marked cacheable; memCache and
            // cacheKey stay null in the second case.
            IDataset datas = queryList(record.getSqlStmt(), param, pagination);
            if( record.isCache() )
            {
                if( log.isDebugEnabled() )
                {
                    log.debug("miss ccd_cache[" + tabname + "," + sqlref + "], costtime:"
                            + (System.currentTimeMillis() - start) + "ms");
                }
                // Only reached when isCache() is true, which is the same condition that set
                // memCache and cacheKey above.
                memCache.set(cacheKey, datas, record.getTTL());
            }
            return datas;
        }
        else
        {
            String sqlstmt = getSqlByCodeCode(tabname, sqlref);
            return queryList(sqlstmt, param, pagination);
        }
    }

    /**
     * 根据表名和SQL引用，执行SQL语句，并返回List结果
     * 如果打开系统缓存，则先从系统缓存中读取语句（若没读到，则报错），然后通过查询语句去查询缓存（若命中缓存，
     * 则直接返回缓存结果），若没有命中，则执行语句，返回结果，并根据具体语句中的定义，视情况进行缓存；如果没有打开
     * 系统缓存，则直接从CODE_CODE中获取语句，并转换为SQLParser，并执行，返回结果，不进行结果缓存。
     * */
    @Override
    public IDataset queryListByCodeCodeParser(String tabname, String sqlref, IData param,
            Pagination pagination) throws Exception
    {
        if( SystemCfg.isLocalCacheOn && SystemCfg.isCodeCodeCacheOn )
        {
            long start = System.currentTimeMillis();
            IReadOnlyCache codecodeCache = CacheFactory.getReadOnlyCache(ActCodeCodeCache.class);
            CCRecord record = (CCRecord) codecodeCache.get(tabname + '^' + sqlref);
            if( null == record )
            {
                throw new NullPointerException("在CODE_CODE中找不到SQL语句! TAB_NAME:" + tabname + ",SQL_REF:"
                        + sqlref);
            }
            IMemCache memCache = null;
            String cacheKey = null;
            if( record.isCache() )
            {
                memCache = MemCacheFactory.getCache("codecode_cache");
                cacheKey = buildCacheKey(tabname, sqlref, param, pagination, record);
                IDataset datas = (IDataset) memCache.get(cacheKey);
                if( null != datas )
                {
                    if( log.isDebugEnabled() )
                    {
                        log.debug("hit ccd_cache[" + tabname + "," + sqlref + "], costtime:"
                                + (System.currentTimeMillis() - start) + "ms");
                    }
                    return datas;
                }
            }
            SQLParser parser = new SQLParser(param);
            // Cached records already supply their lines split, and they are added as given; the
            // uncached branch has to split and re-terminate them itself.
            for( String sqlLine : record.getSqlStmtLines() )
            {
                parser.addSQL(sqlLine);
            }
            IDataset datas = queryList(parser, pagination);
            if( record.isCache() )
            {
                if( log.isDebugEnabled() )
                {
                    log.debug("miss ccd_cache[" + tabname + "," + sqlref + "], costtime:"
                            + (System.currentTimeMillis() - start) + "ms");
                }
                memCache.set(cacheKey, datas, record.getTTL());
            }
            return datas;
        }
        else
        {
            String sqlstmt = getSqlByCodeCode(tabname, sqlref);
            SQLParser parser = new SQLParser(param);
            // Blank lines are dropped and '\n' is put back on each kept line, so the parser
            // receives one terminated line per addSQL call.
            for( String sqlLine : sqlstmt.split("\n") )
            {
                if( !"".equals(sqlLine) )
                {
                    parser.addSQL(sqlLine + '\n');
                }
            }
            return queryList(parser, pagination);
        }
    }

    // 构建缓存的key,由下部分组成:
    // 1.常量^tabname^sqlref，如:ACT^table1^ASX1
    // 2.当天时间dd : 20
    // 3.T:table1=10,table2=11(据传入语句所引用表做的table_version收集信息)
    // 4.P:参数名=参数值,(根据语句中引用的参数名，在param中提取，若无，则不加)
    // 5.分页不为空时: ^S=起始,E=结束
    // 返回具体的组合后的String
    private static final String buildCacheKey(String tabname, String sqlref, IData param,
            Pagination pagination, CCRecord record) throws Exception
    {
        String rtn = null;
        // The day of month is part of the key, so cached results go stale at least daily; the same
        // day in the next month can map to the same key again.
        String currDay = TimeUtil.getSysDate("dd");
        IReadOnlyCache cache = CacheFactory.getReadOnlyCache(ActCacheTablesCache.class);
        StringBuilder cacheKey = new StringBuilder(300);
        cacheKey.append("ACT").append('^').append(tabname).append('^').append(sqlref).append("^").append(
                currDay);
        cacheKey.append(";T:");
        Set<String> refTabName = record.getRefTabName();
        for( String tabName : refTabName )
        {
            // Each referenced table's version is part of the key, so bumping a version in the
            // cache-tables cache invalidates every result that reads that table. A table with no
            // version aborts the query instead of skipping caching.
            String version = (String) cache.get(tabName);
            if( null == version )
            {
                throw new NullPointerException(tabName + "在UOP_PARAM.CACHE_TABLES中未定义!");
            }
            cacheKey.append(tabName + '=' + version + ',');
        }
        cacheKey.append(";P:");
        Set<String> refParamName = record.getRefParamName();
        for( String paramName : refParamName )
        {
            // Parameters absent from param are left out, so a null parameter and an omitted one
            // give the same key. Set iteration order decides where fields appear, so it must stay
            // stable for keys to repeat.
            String value = param.getString(paramName);
            if( null != value )
            {
                cacheKey.append(paramName + '=' + value + ',');
            }
        }
        if( null != pagination )
        {
            // Different pages of the same query are cached separately, e.g. "^S=0,E=20" versus
            // "^S=20,E=40".
            cacheKey.append("^S=" + pagination.getStart() + ",E=" + pagination.getEnd());
        }
        rtn = cacheKey.toString();
        return rtn;
    }
}
