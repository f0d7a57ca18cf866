/*
 * Runs SQL stored in CODE_CODE, found by a table name plus an SQL reference, against the database
 * this DAO is routed to. When the local cache switch is on, statements come from the
 * CrmCodeCodeCache record keyed "tabname^sqlref"; otherwise they are read from CODE_CODE through a
 * second DAO. Before a query runs, each logical table written as {NAME} becomes NAME plus its
 * sub-table rule's split tag and current sub table. Records flagged for caching also have their
 * query results kept in the "codecode_cache" memcache under a key from buildCacheKey, which is
 * checked before the database.
 */
package com.valvalio.biz.bean;

import com.valvalio.biz.BizEnv;
import com.valvalio.biz.BizVisit;
import com.valvalio.biz.cache.CrmCacheTablesCache;
import com.valvalio.biz.cache.CrmCodeCodeCache;
import com.valvalio.biz.codecode.CCRecord;
import com.valvalio.biz.codecode.syntax.OracleSQLSyntaxAnalyzer;
import com.valvalio.biz.codecode.syntax.interfaces.ISQLSyntaxAnalyzer;
import com.valvalio.biz.service.BizDAOTracer;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;
import com.valvalio.cache.memcache.MemCacheFactory;
import com.valvalio.cache.memcache.interfaces.IMemCache;
import com.valvalio.common.config.SystemCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.common.logger.AbstractLogger;
import com.valvalio.common.logger.Logger;
import com.valvalio.common.trace.AbstractTracer;
import com.valvalio.common.trace.Tracer;
import com.valvalio.database.config.DBRouteCfg;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.database.dao.IBaseDAO;
import com.valvalio.database.dao.impl.BaseDAO;
import com.valvalio.database.jdbc.IResultSetReader;
import com.valvalio.database.rs.DatasetListReader;
import com.valvalio.database.rule.ISubTableRule;
import com.valvalio.database.rule.TableRuleContext;
import com.valvalio.database.util.SQLParser;
import com.valvalio.service.session.SessionManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

@Logger(logger = BizDAOLogger.class)
@Tracer(tracer = BizDAOTracer.class)
public class BizDAO extends BaseDAO {
    /**
     * Static log4j logger for cache hit and miss timings and maxsize warnings. It is separate from
     * the DAO logger and tracer installed by the constructor.
     */
    private static final transient org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(BizDAO.class);

    /**
     * The logger and tracer are looked up for the runtime class, so a subclass gets its own
     * entries rather than BizDAO's.
     */
    public BizDAO() {
        setLogger(AbstractLogger.getLogger(this.getClass()), this); // 标准Logger工厂
        setTracer(AbstractTracer.getTracer(this.getClass())); // 标准Tracer工厂
    }

    /**
     * 创建一个DAO
     */
    public static <Type extends IBaseDAO> Type createDAO(Class<Type> clazz) throws Exception {
        // A null route id is passed on to BizBean.createDAO, which decides what a missing route
        // means.
        return createDAO(clazz, null);
    }

    /**
     * 按指定路由创建一个DAO
     */
    public static <Type extends IBaseDAO> Type createDAO(Class<Type> clazz, String routeId) throws Exception {
        // Creation is delegated to BizBean.createDAO, so these static helpers and BizBean build
        // DAOs the same way.
        return BizBean.createDAO(clazz, routeId);
    }

    /**
     * @Function: getVisit()
     * @Description: 取得访问对象
     */
    public static BizVisit getVisit() {
        // The cast assumes the session's visit object is a BizVisit; any other type throws
        // ClassCastException.
        return (BizVisit) SessionManager.getInstance().getVisit();
    }

    /**
     * @Function: getSqlByCodeCode()
     * @Description: 根据表名和sqlRef返回对应的sql语句
     * @param:有表名和sqlRef定位，且确保该定位结果在CODE_CODE表里是唯一的
     * @param: 因为本方法只查询sql，所以单个表实际上有没有分表都是无所谓的，所以单张表是不是分表，本方法不关心这件事情
     * @throws Exception
     * @Return: String,从CODE_CODE中查询的结果
     */
    public String getSqlByCodeCode(String tabname, String sqlref) throws Exception {
        // With the local cache on, the lookup never reaches the database. A missing record is
        // reported as a NullPointerException carrying the table name and sqlref.
        if (SystemCfg.isLocalCacheOn) {
            IReadOnlyCache cache = CacheFactory.getReadOnlyCache(CrmCodeCodeCache.class);
            // Records are keyed by table name and sqlref joined with '^', e.g.
            // "CUSTOMER^SEL_BY_ID". The same key form is used by both cached query methods.
            CCRecord record = (CCRecord) cache.get(tabname + '^' + sqlref);
            if (null == record)
                throw new NullPointerException("在CODE_CODE中找不到SQL语句! " + "TAB_NAME:" + tabname + ",SQL_REF:" + sqlref);
            return record.getSqlStmt();
        } else {
            // 如果不是用本地缓存和sysconfig模式，则进行传统的调用
            BizDAO ccdao = getCCDAO();
            // The statement is read through a DAO on the subsystem's "def" route, not through this
            // DAO's own route. Only the first returned row is used.
            IDataset datas = ccdao.queryList("select SQL_STMT from CODE_CODE where TAB_NAME = ? and SQL_REF = ?", new Object[] {
                    tabname, sqlref});
            if (datas.size() == 0)
                throw new NullPointerException("在CODE_CODE中找不到SQL语句! " + "TAB_NAME:" + tabname + ",SQL_REF:" + sqlref);
            // A row that exists but holds a null SQL_STMT is rejected separately from a missing
            // row, so the two errors can be told apart.
            String sqlStmt = (String) datas.get(0, "SQL_STMT");
            if (null == sqlStmt)
                throw new NullPointerException("CODE_CODE中语句为空! " + "TAB_NAME:" + tabname + " SQL_REF:" + sqlref);
            return sqlStmt;
        }
    }

    /**
     * @Function: queryListByCodeCode()
     * @Description: 根据表名和sqlRef定位sql语句，并按照查询方式，根据参数param查询并返回
     * @param: 有表名和sqlRef定位，且确保该定位结果在CODE_CODE表里是唯一的
     * @param: 有param中的key，依据查询的类型，找到sql语句中相应的"{param}",进行字符串替换
     * @param: queryListByCodeCode比直接使用executeUpdate，性能上要稍差一些，但是代码可维护性会变得良好很多
     * @param: 因为需要支持分表，所以分表要加{}，例如{CUSTOMER}
     * @throws Exception
     * @Return: IDataset
     */
    public IDataset queryListByCodeCode(String tabname, String sqlref, IData param) throws Exception {
        return queryListByCodeCode(tabname, sqlref, param, null);
    }

    /**
     * Passing a DatasetListReader makes the result an IDataset. The generic overload below accepts
     * any other reader type.
     */
    public IDataset queryListByCodeCode(String tabname, String sqlref, IData param, Pagination pagination) throws Exception {
        return queryListByCodeCode(new DatasetListReader(), tabname, sqlref, param, pagination);
    }

    /**
     * In cached mode the order is: find the record, try memcache, run the query on a miss, then
     * store the result. A missing record here throws SQLException, while the parser variant throws
     * NullPointerException.
     */
    public <Rs extends Serializable, Row extends Serializable> Rs queryListByCodeCode(IResultSetReader<Rs, Row> reader, String tabname, String sqlref, IData param, Pagination pagination) throws Exception {
        // DAO中增加缓存的查询方式
        if (SystemCfg.isLocalCacheOn && SystemCfg.isCodeCodeCacheOn) {
            // 开关开启，则进行缓存查询
            long start = System.currentTimeMillis();
            // 1:先根据tab进行缓存查询
            IReadOnlyCache codecodeCache = CacheFactory.getReadOnlyCache(CrmCodeCodeCache.class);
            // A null record means the statement is not in the local CODE_CODE cache. No database
            // fallback is attempted.
            CCRecord record = (CCRecord) codecodeCache.get(tabname + '^' + sqlref);
            if (null == record)
                throw new SQLException("在CODE_CODE中找不到SQL语句! " + "TAB_NAME:" + tabname + ",SQL_REF:" + sqlref);
            // 2:验证缓存表中是否有记录，若有，则进行缓存查询表中信息，若无则进行原SQL查询结果
            IMemCache memCache = null;
            String cacheKey = null;
            // Only records flagged isCache use memcache. If the factory returns null, memCache and
            // cacheKey stay null and the query simply runs uncached.
            if (record.isCache()) {
                memCache = MemCacheFactory.getCache("codecode_cache");
                if (null != memCache) {
                    // The reader's simple class name is part of the key, so results read with
                    // different reader types never share an entry.
                    cacheKey = buildCacheKey(tabname, sqlref, param, pagination, record, reader.getClass().getSimpleName());
                    @SuppressWarnings("unchecked")
                    Rs datas = (Rs) memCache.get(cacheKey);
                    if (null != datas) {
                        if (log.isDebugEnabled()) {
                            log.debug("hit ccd_cache[" + tabname + "," + sqlref + "], costtime:" + (System.currentTimeMillis() - start) + "ms");
                            log.debug("cacheKey:" + cacheKey);
                        }

                        // 结果集大于阈值的时候记录一次性能。得优化。
                        int ccdMaxSize = 1000;
                        // If reading "ccd.maxsize" fails, the limit stays 1000 and only a warning
                        // is logged. The lookup itself still succeeds.
                        try {
                            ccdMaxSize = BizEnv.getEnvInt("ccd.maxsize");
                        } catch (Exception e) {
                            ccdMaxSize = 1000;
                            log.warn("读取BizEnv的ccd.maxsize报错，采用默认值1000，不影响系统正常运行"); // 不抛出异常
                        }

                        // The size check applies only to Collection results. It only logs and
                        // never trims or rejects the cached data.
                        if (datas instanceof Collection && ((Collection<?>) datas).size() > ccdMaxSize && log.isInfoEnabled()) {
                            log.info("ccd over maxsize " + ccdMaxSize + ", tab=" + tabname + ", sqlref="
                                    + sqlref + ", cachekey=" + cacheKey + ", costtime=" + (System.currentTimeMillis() - start));
                        }

                        // A hit returns the cached object directly without touching the database.
                        return datas;
                    }
                }
            }
            // 3:如不存在缓存表中，则查询非分表的sql语句
            String sqlStmt = stripSQLBracket(record);
            // stripSQLBracket(record) uses the table names already kept on the record, so the SQL
            // text is not analyzed again here.
            Rs datas = queryList(reader, sqlStmt, param, pagination);

            // 4:缓存在表(记录数少)中且缓存服务器是UP状态才需要将该信息缓存
            if (record.isCache() && null != memCache) {
                if (log.isDebugEnabled()) {
                    log.debug("miss ccd_cache[" + tabname + "," + sqlref + "], costtime:" + (System.currentTimeMillis() - start) + "ms");
                    log.debug("cacheKey:" + cacheKey);
                }

                // cacheKey is non-null here, because memCache being non-null means the key was
                // built on the lookup path above.
                memCache.set(cacheKey, datas, record.getTTL());
            }

            return datas;
        } else {
            // 如果不是用本地缓存和sysconfig模式，则进行传统的调用
            String sqlStmt = getSqlByCodeCode(tabname, sqlref);
            // The statement read from CODE_CODE still has {NAME} tables, so they are resolved by
            // syntax analysis before it runs.
            sqlStmt = stripSQLBracket(sqlStmt);
            return queryList(reader, sqlStmt, param, pagination);
        }
    }

    /**
     * @Function: stripSQLBracket
     * @Description: 去除SQL语句中表名外围{}方式，将真实的分表赋值给原表名
     *               支持一般sql语句，入参是从代码中预置的SQL语句
     *               不支持CC_PARSER方式的SQL语句
     * @param: 要解析的SQL
     * @throws Exception
     * @Return: String
     */
    protected static final String stripSQLBracket(String sqlStmt) throws Exception {
        // Table names are pulled from the SQL by the Oracle syntax analyzer. The string variant
        // therefore needs SQL that analyzer can parse.
        ISQLSyntaxAnalyzer instance = OracleSQLSyntaxAnalyzer.getInstance();
        Set<String> tables = instance.extractTables(sqlStmt);
        for (String tabName : tables) {
            if (isBracketTable(tabName)) {
                String baseTableName = stripBracket(tabName);
                ISubTableRule rule = TableRuleContext.getRule(baseTableName);
                // The physical name is the base name, the rule's split tag and its sub table. For
                // example, if a rule gave tag '_' and sub table '02', {CUSTOMER} would become
                // CUSTOMER_02.
                String realTableName = baseTableName + rule.getSplitTag() + rule.getSubTable();
                // StringUtils.replace changes every occurrence of the bracketed name, so a table
                // used twice in one statement is rewritten both times.
                sqlStmt = StringUtils.replace(sqlStmt, tabName, realTableName);
            }
        }
        return sqlStmt;
    }

    /**
     * @Function: stripSQLBracket
     * @Description: 去除SQL语句中表名外围{}方式，将真实的分表赋值给原表名，查询缓存后使用
     * @param: 带CCRecord的分表信息，来支持自动解析SQL
     * @throws Exception
     * @Return: String
     */
    protected static final String stripSQLBracket(CCRecord record) throws Exception {
        // The record's table-name set is used in place of parsing, so only tables recorded for
        // that statement are rewritten.
        String sqlStmt = record.getSqlStmt();
        // 1:剥去分表{}的表名，该表名已经在类初始化时转换为字符串列表
        for (String tabName : record.getRefTabName()) {
            // Names without braces are physical tables and are left unchanged.
            if (isBracketTable(tabName)) {
                String baseTableName = stripBracket(tabName);
                ISubTableRule rule = TableRuleContext.getRule(baseTableName);
                String realTableName = baseTableName + rule.getSplitTag() + rule.getSubTable();
                // 替换SQL
                sqlStmt = StringUtils.replace(sqlStmt, tabName, realTableName);
            }
        }
        return sqlStmt;
    }

    /**
     * @Function: executeUpdateByCodeCode()
     * @Description: 根据表名和sqlRef定位sql语句，并按照更新方式，根据参数param更新
     * @param: 有表名和sqlRef定位，且确保该定位结果在CODE_CODE表里是唯一的
     * @param: 有param中的key，依据更新的类型，找到sql语句中相应的"{param}",进行字符串替换
     * @throws Exception
     * @Return: int
     */
    public int executeUpdateByCodeCode(String tabname, String sqlref, IData param) throws Exception {
        // The statement runs exactly as stored. Unlike the query methods, its {NAME} tables are
        // not resolved first.
        String sqlstmt = getSqlByCodeCode(tabname, sqlref);
        return executeUpdate(sqlstmt, param);
    }

    /**
     * @Function: executeBatchByCodeCode()
     * @Description: 根据表名和sqlRef定位sql语句，并按照批量更新方式，根据参数集params更新
     * @param: 有表名和sqlRef定位，且确保该定位结果在CODE_CODE表里是唯一的，且保证sqlref的语句是用到的绑定变量
     * @param: 绑定变量必须是带上名字的，例如"select a.b from customer a where a.b like :ppp"这样
     * @throws Exception
     * @Return: int[]
     */
    public int[] executeBatchByCodeCode(String tabname, String sqlref, IDataset params) throws Exception {
        // Every IData in params is bound against the same stored statement. As with
        // executeUpdateByCodeCode, table braces are not resolved first.
        String sqlstmt = getSqlByCodeCode(tabname, sqlref);
        return executeBatch(sqlstmt, params);
    }

    /**
     * @Function: queryListByCodeCodeParser()
     * @Description: 根据表名和sqlRef定位sql语句，并按照查询方式，根据参数param查询并返回
     * @param: 有表名和sqlRef定位，且确保该定位结果在CODE_CODE表里是唯一的 有param中的key，依据查询的类型，找到sql语句中相应的"{param}",进行字符串替换
     *         queryListByCodeCode比直接使用executeUpdate，性能上要稍差一些，但是代码可维护性会变得良好很多
     *         需要支持分表，所以分表要加{}，例如{CUSTOMER}
     * @param: CC_PARSER的队列中，需要有一个队列是用来标识备份表的 比如INS_TAF_C_TRADE_OFFER_{PARTY_ID}中，到{}时会使用
     *         PARTY_ID作为参数进行sql语句队列中的语句替换 同时，也支持没有{}内字符串的情况作为后续队列中的语句拼接
     * @throws Exception
     */
    public IDataset queryListByCodeCodeParser(String tabname, String sqlref, IData param) throws Exception {
        return queryListByCodeCodeParser(tabname, sqlref, param, null);
    }

    public IDataset queryListByCodeCodeParser(String tabname, String sqlref, IData param, Pagination pagination) throws Exception {
        return queryListByCodeCodeParser(new DatasetListReader(), tabname, sqlref, param, pagination);
    }

    /**
     * Follows the same cache flow as queryListByCodeCode. On a miss, though, the SQL is assembled
     * line by line through an SQLParser built from param instead of being run as one statement.
     */
    public <Rs extends Serializable, Row extends Serializable> Rs queryListByCodeCodeParser(IResultSetReader<Rs, Row> reader, String tabname, String sqlref, IData param, Pagination pagination) throws Exception {
        // DAO中增加缓存的查询方式
        if (SystemCfg.isLocalCacheOn && SystemCfg.isCodeCodeCacheOn) {
            // 开关开启，则进行缓存查询
            long start = System.currentTimeMillis();
            // 1:先根据tab进行缓存查询
            IReadOnlyCache codecodeCache = CacheFactory.getReadOnlyCache(CrmCodeCodeCache.class);
            // A missing record throws NullPointerException here, not SQLException as in
            // queryListByCodeCode.
            CCRecord record = (CCRecord) codecodeCache.get(tabname + '^' + sqlref);
            if (null == record)
                throw new NullPointerException("在CODE_CODE中找不到SQL语句! " + "TAB_NAME:" + tabname + ",SQL_REF:" + sqlref);
            // 2:验证缓存表中是否有记录，若有，则进行缓存查询表中信息，若无则进行原SQL查询结果
            IMemCache memCache = null;
            String cacheKey = null;
            // Same memcache rule as the plain query: only isCache records use memcache, and only
            // when the cache is available.
            if (record.isCache()) {
                memCache = MemCacheFactory.getCache("codecode_cache");
                if (null != memCache) {
                    cacheKey = buildCacheKey(tabname, sqlref, param, pagination, record, reader.getClass().getSimpleName());
                    @SuppressWarnings("unchecked")
                    Rs datas = (Rs) memCache.get(cacheKey);
                    if (null != datas) {
                        if (log.isDebugEnabled()) {
                            log.debug("hit ccd_cache[" + tabname + "," + sqlref + "], costtime:" + (System.currentTimeMillis() - start) + "ms");
                            log.debug("cacheKey:" + cacheKey);
                        }

                        // 结果集大于阈值的时候记录一次性能。得优化。
                        int ccdMaxSize = 1000;
                        try {
                            ccdMaxSize = BizEnv.getEnvInt("ccd.maxsize");
                        } catch (Exception e) {
                            ccdMaxSize = 1000;
                            log.warn("读取BizEnv的ccd.maxsize报错，采用默认值1000，不影响系统正常运行");
                        }

                        if (datas instanceof Collection && ((Collection<?>) datas).size() > ccdMaxSize && log.isInfoEnabled())
                            log.info("parser ccd over maxsize " + ccdMaxSize + ", tab=" + tabname + ", sqlref=" + sqlref
                                    + ", cachekey=" + cacheKey + ", costtime=" + (System.currentTimeMillis() - start));

                        return datas;
                    }
                }
            }
            // 3:如不存在缓存存中，则查询非分表的sql语句
            SQLParser parser = new SQLParser(param);
            // Each stored line has its {NAME} tables resolved on its own before being added to the
            // parser in order. The assembled SQL is then run with the same param.
            for (String sqlLine : record.getSqlStmtLines()) {
                sqlLine = stripBracketForLine(sqlLine);
                parser.addSQL(sqlLine);
            }
            // The query and the stored result both use parser.getSQL(), while the cache key
            // depends only on the params referenced by the record.
            Rs datas = queryList(reader, parser.getSQL(), param, pagination);

            // 4:缓存在表(记录数少)中且缓存服务器是UP状态才需要被缓存
            if (record.isCache() && null != memCache) {
                if (log.isDebugEnabled()) {
                    log.debug("miss ccd_cachee[" + tabname + "," + sqlref + "], costtime:" + (System.currentTimeMillis() - start) + "ms");
                    log.debug("cacheKey:" + cacheKey);
                }

                memCache.set(cacheKey, datas, record.getTTL());
            }

            return datas;
        } else {
            // 如果不是用本地缓存和sysconfig模式，则进行传统的调用
            String sqlstmt = getSqlByCodeCode(tabname, sqlref);
            sqlstmt = stripSQLBracket(sqlstmt);
            SQLParser parser = new SQLParser(param);
            // Tables are resolved on the whole statement first, then it is split on "\n". Each
            // non-empty line is given back its newline so lines do not run together when joined.
            for (String sqlLine : sqlstmt.split("\n")) {
                // Empty lines, such as those from consecutive newlines, are dropped before
                // reaching the parser.
                if (!"".equals(sqlLine)) {
                    parser.addSQL(sqlLine + '\n');
                }
            }
            return queryList(reader, parser.getSQL(), param, pagination);
        }
    }

    /**
     * @Function: stripBracketForLine
     * @Description: 去除SQL语句单行字符串中表名带的{}的表名，还原真实的带序号的表
     * @param: 要解析的sql语句，待解析的字符串要去掉换行
     * @throws Exception
     * @Return: String ，处理后的字符串
     */
    protected static final String stripBracketForLine(String sqlLine) throws Exception {
        // 因为SQL语句中表名有可能使用{}表示，所以这里进行替换
        // 1 该sql语句有{}存在
        List<Integer> index = new ArrayList<Integer>();
        // Positions are stored as pairs of '{' index and '}' index. For "from {CUSTOMER} a" the
        // list becomes [5, 14].
        int k = 0;
        while (k < sqlLine.length()) {
            char c = sqlLine.charAt(k);
            if ('{' == c) {
                index.add(Integer.valueOf(k));
                // The match is the first '}' at or after the '{', so braces are not nested. A '{'
                // with no later '}' throws.
                int rightBracketIndex = sqlLine.indexOf('}', k);
                if (-1 == rightBracketIndex)
                    throw new Exception("分表格式有误,没有与左大括号'{'匹配的右括号'}'!");
                else
                    index.add(Integer.valueOf(rightBracketIndex));
                // Scanning resumes two characters past the closing brace.
                k = rightBracketIndex + 2;
            } else {
                ++k;
            }
        }
        // 2:到目前为止，当index为2i-1和2i的时候是一对分表SQL字符串,将这些字符串取出并放在一个队列中，还需要去除{}
        List<String> baseTableNames = new ArrayList<String>();
        // Reads the index list two entries at a time. For the pair [5, 14], substring(6, 14) gives
        // "CUSTOMER".
        for (int i = 0; i < index.size(); i += 2) {
            int begin = index.get(i).intValue();
            int end = index.get(i + 1).intValue();
            String baseTableName = sqlLine.substring(begin + 1, end);
            baseTableNames.add(baseTableName);
        }

        for (String baseTableName : baseTableNames) {
            ISubTableRule rule = TableRuleContext.getRule(baseTableName);
            String realTableName = baseTableName + rule.getSplitTag() + rule.getSubTable();
            // Each name is looked up through its sub-table rule. Every "{NAME}" occurrence in the
            // line is then replaced, so a repeated name is replaced on its first pass.
            sqlLine = StringUtils.replace(sqlLine, '{' + baseTableName + '}', realTableName);
        }
        return sqlLine;
    }

    /**
     * @Function: isBracketTable
     * @Description: 判断该TabName是否是带{}中表名
     * @param: 输入待判断是否带{}的表名字符串，注意，由于设置了可接受动态参数的方法 所以"{}"也被认为是有效的
     * @Return: boolean ，true:存在该字符串，false，不存在
     */
    protected static final boolean isBracketTable(String tabName) {
        // 1：判断tabName是否是{xxxxxxx}形式
        int lastCharIndex = tabName.length() - 1;
        // tabName must be non-empty, since charAt(0) throws on "". A one-character "{" returns
        // false, and "{}" returns true.
        if (tabName.charAt(0) == '{' && tabName.charAt(lastCharIndex) == '}')
            return true;
        else
            return false;
    }

    /**
     * @Function: stripBracket
     * @Description: 去除TabName带{}中表名的{}，提取表名信息
     * @param: 输入待去除{}的表名字符串，注意，在前面需要使用isBracketTable(String)进行判断该方法
     * @Return: String ，去除{}后的表名
     */
    protected static final String stripBracket(String bracketTableName) {
        // 输入的必须是{xxxxxxx}形式的字符串
        int lastCharIndex = bracketTableName.length() - 1;
        // Drops the first and last characters without checking them, so "{CUSTOMER}" gives
        // "CUSTOMER" and "{}" gives an empty string.
        return bracketTableName.substring(1, lastCharIndex);
    }

    // 用于组装缓存中的key 形式：CRM^表名^sqlref+reader类名^当前日期;T:表名=版本,;P:参数名=参数值,^S=起始位置,E=结束位置
    private static final String buildCacheKey(String tabname, String sqlref, IData param, Pagination pagination, CCRecord record, String type) throws Exception {
        // 因为现在支持表的部分小数据字段也缓存，所以，这些值可能会变化，所以需要设计一个方式来使被缓存的表是变化的情况
        // 为了每月也能保存一份数据的查询，所以这里使用每月的日期作为key的组成
        String currDay = TimeUtil.getSysDate("dd");
        // The CrmCacheTablesCache maps each referenced table name to a version string. Including
        // that version in the key makes entries change when a table's version changes.
        IReadOnlyCache cache = CacheFactory.getReadOnlyCache(CrmCacheTablesCache.class);
        StringBuilder cacheKey = new StringBuilder(300);
        // The key starts "CRM^tabname^sqlref", followed directly by the reader's simple class name
        // with no separator, then '^' and the system date formatted with "dd".
        cacheKey.append("CRM^").append(tabname).append('^').append(sqlref).append(type).append("^").append(currDay);

        // 将该SQL语句在表中表名和表中表名对应的更新版本找出来
        cacheKey.append(";T:");
        Set<String> refTabName = record.getRefTabName();
        for (String tabName : refTabName) {
            // 1:获取表的版本号数据
            // a:表名本身就是物理表名
            // b:表名带有{},表示是"逻辑表名"
            String version = (String) cache.get(tabName);
            // Every table the statement references must have a version entry, otherwise building
            // the key throws NullPointerException and the query is not run.
            if (null == version)
                throw new NullPointerException(tabName + "在UOP_CEN1.CACHE_TABLES中未定义!");
            // 2:获取表名内容
            if (isBracketTable(tabName)) {
                // 这里注意由于初始化时候对于冗余数据的修正，没有被修改的{xxx}形式的动态参数，这里的表名也被当作含有{}的特殊形式
                // 所以，根据{}的内容去缓存表中去对应目前有效的分表
                String baseTableName = stripBracket(tabName);
                // Bracketed names go into the key as their current physical table. A change of sub
                // table therefore gives a different key even when the version is unchanged.
                ISubTableRule rule = TableRuleContext.getRule(baseTableName);
                String realTableName = baseTableName + rule.getSplitTag() + rule.getSubTable();
                tabName = realTableName;
            }
            // Each table adds "name=version," so a key might contain ";T:CUSTOMER_02=3,".
            cacheKey.append(tabName + '=' + version + ',');
        }

        // 本SQL语句中相关的参数名称以及相应的值都加到cacheKey中去
        cacheKey.append(";P:");
        // 需要查出本SQL中包含的参数变量，这些变量按照: + 有效ACSII码构成
        Set<String> refParamName = record.getRefParamName();
        for (String paramName : refParamName) {
            // Only parameters the statement references are added, in the record's set order. A
            // null value is skipped, so it gives the same key as the parameter being absent.
            String value = param.getString(paramName);
            if (null != value)
                cacheKey.append(paramName + '=' + value + ',');
        }
        // 只有pagination中才有该段信息，默认pagination=null状态是不带该段信息的，但是如果带了，就需要使用了
        if (null != pagination)
            cacheKey.append("^S=" + pagination.getStart() + ",E=" + pagination.getEnd());
        // When pagination is given, its start and end are appended, so each page is cached
        // separately from the unpaged result.
        return cacheKey.toString();
    }

    private BizDAO getCCDAO() throws Exception {
        // The route group is chosen from the current visit's subsystem code, so this needs a visit
        // in the session, and the "def" route of that group is used.
        String group = DBRouteCfg.getGroup(getVisit().getSubSysCode());
        String routeId = DBRouteCfg.getRoute(group, "def");
        return DAOManager.createDAO(BizDAO.class, routeId);
    }

}
