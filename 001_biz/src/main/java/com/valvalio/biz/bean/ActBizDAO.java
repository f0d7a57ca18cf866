/*
 * Looks up SQL text stored in the CODE_CODE table by table name and reference key, then runs it,
 * optionally serving the results from the "codecode_cache" memcache region. With the local cache
 * flag on, statements come from a read-only local cache keyed "tabname^sqlref"; otherwise
 * getSqlByCodeCode queries CODE_CODE through a CodeCodeDAO on the "cen2" connection. The two query
 * methods use memcache only when both the local-cache and code-code-cache flags are on and the
 * record is marked cacheable. In that case buildCacheKey combines the current day, each referenced
 * table's version, the referenced parameter values and the pagination bounds, so a new day or a
 * new table version leads to a different key. A missing statement or table version is reported as
 * a NullPointerException.
 */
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
import com.valvalio.database.rule.ISubTableRule;
import com.valvalio.database.rule.TableRuleContext;
import com.valvalio.database.util.SQLParser;

import java.util.Set;

import org.apache.log4j.Logger;

public class ActBizDAO extends BizDAO
{
    private static final transient Logger log = Logger.getLogger(ActBizDAO.class);

   /**
    * Returns the raw SQL text for a (tabname, sqlref) pair. Only isLocalCacheOn decides the branch
    * here. So when the local cache is on but the code-code cache is off, the query methods below
    * still get their text from the local cache through this method, just without memcache.
    */
   @Override
   public String getSqlByCodeCode(String tabname, String sqlref) throws Exception
   {
       if(SystemCfg.isLocalCacheOn)
       {
           IReadOnlyCache cache = CacheFactory.getReadOnlyCache(ActCodeCodeCache.class);
           // The key is the table name and the SQL reference joined by '^'; for example, table "T"
           // with reference "R" is looked up as "T^R".
           CCRecord record = (CCRecord) cache.get(tabname + '^' + sqlref);
           if (null == record)
           {
               throw new NullPointerException("在CODE_CODE中找不到SQL语句! TAB_NAME:" + tabname + ",SQL_REF:" + sqlref);
           }
           return record.getSqlStmt();
       }
       else
       {
           // The uncached path reads CODE_CODE directly; if several rows match, only the first
           // row's SQL_STMT is used.
           final CodeCodeDAO dao = createDAO(CodeCodeDAO.class,"cen2");
           IDataset datas = dao.queryList("select SQL_STMT from CODE_CODE where TAB_NAME = ? and SQL_REF = ?", new Object[]{tabname, sqlref});

           if (datas.size() == 0)
           {
               throw new NullPointerException("在CODE_CODE中找不到SQL语句! TAB_NAME:" + tabname + ",SQL_REF:" + sqlref);
           }

           String sqlStmt = (String) datas.get(0, "SQL_STMT");

           // A row that exists but has a null SQL_STMT gets its own message, separate from the
           // no-row case.
           if (null == sqlStmt)
           {
               throw new NullPointerException("CODE_CODE中语句为空! TAB_NAME:" + tabname + " SQL_REF:" + sqlref);
           }
           return sqlStmt;
       }
   }

   /**
    * Runs the stored statement with param and optional pagination. When the record is cacheable,
    * memcache is tried first and a hit returns without touching the database; on a miss, the query
    * result is stored under the same key with the record's TTL. With either flag off, it falls
    * back to getSqlByCodeCode and never touches memcache.
    */
   @Override
   public IDataset queryListByCodeCode(String tabname, String sqlref,IData param, Pagination pagination) throws Exception
   {
       if(SystemCfg.isLocalCacheOn && SystemCfg.isCodeCodeCacheOn)
       {
           long start = System.currentTimeMillis();
           IReadOnlyCache codecodeCache = CacheFactory.getReadOnlyCache(ActCodeCodeCache.class);
           CCRecord record = (CCRecord) codecodeCache.get(tabname + '^' + sqlref);
           if (null == record)
           {
               throw new NullPointerException("在CODE_CODE中找不到SQL语句! TAB_NAME:" + tabname + ",SQL_REF:" + sqlref);
           }
           // memCache and cacheKey stay null unless the record is cacheable; the later store is
           // guarded by the same isCache() check, so they are only used once assigned.
           IMemCache memCache = null;
           String cacheKey = null;
           if (record.isCache())
           {
               memCache = MemCacheFactory.getCache("codecode_cache");
               cacheKey = buildCacheKey(tabname, sqlref, param, pagination, record);
               IDataset datas = (IDataset) memCache.get(cacheKey);
               if (null != datas)
               {//hit cache.
                   if (log.isDebugEnabled())
                   {
                       log.debug("hit ccd_cache[" + tabname + "," + sqlref + "], costtime:" + (System.currentTimeMillis() - start) + "ms");
                   }
                   return datas;
               }
           }
           String sqlStmt = stripSQLBracket(record);
           IDataset datas = queryList(sqlStmt, param, pagination);
           if (record.isCache())
           {//not hit cache.
               if (log.isDebugEnabled())
               {
                   log.debug("miss ccd_cache[" + tabname + "," + sqlref + "], costtime:" + (System.currentTimeMillis() - start) + "ms");
               }
               // An empty dataset is passed to set as well, since only a null from get counts as a
               // miss.
               memCache.set(cacheKey, datas, record.getTTL());
           }
           return datas;
       }

       String sqlStmt = getSqlByCodeCode(tabname, sqlref);
       sqlStmt = stripSQLBracket(sqlStmt);
       return queryList(sqlStmt, param, pagination);
   }

    /**
     * Same cache flow as queryListByCodeCode, but the statement is fed line by line into an
     * SQLParser built from param, and the parser is what runs the query. The cached branch takes
     * the record's pre-split lines and strips brackets per line. The fallback strips brackets from
     * the whole text, then splits it.
     */
    @Override
    public IDataset queryListByCodeCodeParser(String tabname, String sqlref,IData param, Pagination pagination) throws Exception
    {
        if(SystemCfg.isLocalCacheOn && SystemCfg.isCodeCodeCacheOn)
        {
            long start = System.currentTimeMillis();
            IReadOnlyCache codecodeCache = CacheFactory.getReadOnlyCache(ActCodeCodeCache.class);
            CCRecord record = (CCRecord) codecodeCache.get(tabname + '^' + sqlref);
            if (null == record)
            {
                throw new NullPointerException("在CODE_CODE中找不到SQL语句! TAB_NAME:" + tabname + ",SQL_REF:" + sqlref);
            }
            IMemCache memCache = null;
            String cacheKey = null;
            if (record.isCache())
            {
                memCache = MemCacheFactory.getCache("codecode_cache");
                cacheKey = buildCacheKey(tabname, sqlref, param, pagination, record);
                IDataset datas = (IDataset) memCache.get(cacheKey);
                if (null != datas)
                {//hit cache.
                    if (log.isDebugEnabled())
                    {
                        log.debug("hit ccd_cache[" + tabname + "," + sqlref + "], costtime:" + (System.currentTimeMillis() - start) + "ms");
                    }
                    return datas;
                }
            }
            SQLParser parser = new SQLParser(param);
            for(String sqlLine : record.getSqlStmtLines())
            {
                sqlLine = stripBracketForLine(sqlLine);
                parser.addSQL(sqlLine);
            }
            IDataset datas = queryList(parser, pagination);
            if (record.isCache())
            {//not hit cache.
                if (log.isDebugEnabled())
                {
                    log.debug("miss ccd_cache[" + tabname + "," + sqlref + "], costtime:" + (System.currentTimeMillis() - start) + "ms");
                }
                memCache.set(cacheKey, datas, record.getTTL());
            }
            return datas;
        }

        String sqlstmt = getSqlByCodeCode(tabname, sqlref);
        sqlstmt = stripSQLBracket(sqlstmt);

        SQLParser parser = new SQLParser(param);
        // Splitting on "\n" drops the newline, so it is appended again to each kept line; a
        // trailing "\r" from CRLF text stays on the line.
        String[] sqlLines = sqlstmt.split("\n");
        for (String sqlLine : sqlLines)
        {
            // Only exactly empty lines are skipped: "a\n\nb" yields two lines, but a line holding
            // just spaces is still added.
            if(!"".equals(sqlLine))
                parser.addSQL(sqlLine +'\n');
        }
        return queryList(parser, pagination);
    }

   /**
    * Key shape: "ACT^tab^ref^day;T:t1=v1,...;P:p1=x,...^S=start,E=end". For example, tabname "T"
    * and sqlref "R" on day "15", with referenced table "X" at version "3", param ID=7 and
    * pagination 0 to 20, give "ACT^T^R^15;T:X=3,;P:ID=7,^S=0,E=20".
    */
   private static final String buildCacheKey(String tabname, String sqlref, IData param, Pagination pagination, CCRecord record) throws Exception
   {
       // The day of month is part of the key, so an entry written on one day is not matched on the
       // next, whatever its TTL.
       String currDay = TimeUtil.getSysDate("dd");
       IReadOnlyCache cache = CacheFactory.getReadOnlyCache(ActCacheTablesCache.class);
       StringBuilder cacheKey = new StringBuilder(300);
        cacheKey.append("ACT^").append(tabname).append('^').append(sqlref).append("^").append(currDay);
       cacheKey.append(";T:");
       Set<String> refTabName = record.getRefTabName();
       for (String tabName : refTabName)
       {
           // Every referenced table needs a version in ActCacheTablesCache. A table without one
           // aborts key building, and therefore the whole query, before any SQL runs.
           String version = (String) cache.get(tabName);
           if (null == version)
           {
               throw new NullPointerException(tabName + "在UOP_PARAM.CACHE_TABLES中未定义!");
           }
           // A bracketed table name is looked up for its version as written, then replaced in the
           // key by base name + split tag + current sub-table from its rule, so different
           // sub-tables produce different keys.
           if(isBracketTable(tabName))
           {
               String baseTableName  = stripBracket(tabName);
               ISubTableRule rule =  TableRuleContext.getRule(baseTableName);
               String realTableName = baseTableName  + rule.getSplitTag() + rule.getSubTable();
               tabName = realTableName;
           }
           cacheKey.append(tabName + '=' + version + ',');
       }
       cacheKey.append(";P:");
       Set<String> refParamName = record.getRefParamName();
       for (String paramName : refParamName)
       {
           // Referenced parameters whose value is null or absent add nothing to the key.
           String value = param.getString(paramName);
           if (null != value)
           {
               cacheKey.append(paramName + '=' + value + ',');
           }
       }
       // Pagination bounds are appended only when pagination is given, so paged and unpaged calls
       // are cached separately.
       if(null!=pagination)
       {
           cacheKey.append("^S=" + pagination.getStart() + ",E=" +pagination.getEnd());
       }
       return cacheKey.toString();
   }

}
