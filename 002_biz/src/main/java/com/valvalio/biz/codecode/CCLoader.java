/*
 * Deploys SQL statements from .sql files into the CODE_CODE table of one datasource, with one row
 * per file keyed by table name and statement reference. main opens a single static connection,
 * loads the names of cacheable tables, then reads a list file that names either parent directories
 * of table folders or single SQL files. Each file goes through loadSql, which reads cache options
 * from its first line, strips comments, extracts tables and parameters for SELECT statements, and
 * replaces the row. The connection, the cacheable-table set and the candidate list are static
 * state shared by all methods, so loadCacheTables must run before any loadSql. SELECT files that
 * could be cached but set no IS_CACHE are printed at the end.
 */
package com.valvalio.biz.codecode;

import com.valvalio.biz.codecode.syntax.OracleSQLSyntaxAnalyzer;
import com.valvalio.biz.codecode.syntax.interfaces.ISQLSyntaxAnalyzer;
import com.valvalio.database.dbconn.ConnectionManagerFactory;
import com.valvalio.database.dbconn.IConnectionManager;
import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * isCache Y或N，为空时表示，根据是否为慢变化表来决定 可以启用Cache
 * 
 * 默认ttl时间为1天
 * 
 */
public class CCLoader {
    private static final Logger log=Logger.getLogger(CCLoader.class);

    private static final ISQLSyntaxAnalyzer analyzer=
            OracleSQLSyntaxAnalyzer.getInstance();

    /**
     * Set only by main and used by every database method; it stays null if the datasource lookup
     * fails, and main then stops.
     */
    private static Connection conn=null;
    /**
     * Names of tables with state U in CACHE_TABLES, filled once by loadCacheTables and read by
     * checkUseCache.
     */
    private static Set<String> cacheTables=new HashSet<String>();
    /**
     * Absolute paths of SELECT files whose tables are all cacheable but which set no IS_CACHE;
     * main prints them at the end.
     */
    private static List<String> canUseCacheSqls=new ArrayList<String>(100);

    /**
     * 去掉一行中SQL的注释部分
     */
    static final String trimSqlComment(String rawSql) {
        StringBuilder sql=new StringBuilder(50);
        // Single quotes toggle the quoted state, so a -- inside a string literal is kept: SELECT
        // '--x' FROM T -- note becomes "SELECT '--x' FROM T " with its trailing space.
        boolean inQuote=false;

        int len=rawSql.length();
        for (int i=0; i<len; i++) {
            char c=rawSql.charAt(i);
            if ('\''==c) {
                inQuote=!inQuote;
            }
            if (inQuote) {
                sql.append(c);
            } else {
                // Outside quotes, the first -- ends the SQL on this line; the i+1 bound check
                // treats a single trailing - as ordinary text.
                if ('-'==c && i+1<rawSql.length()
                        && '-'==rawSql.charAt(i+1)) {
                    // 这里可以直接返回
                    return sql.toString();
                } else {
                    sql.append(c);
                }
            }
        }
        return sql.toString();
    }

    /**
     * 解析sql文件第一行中用注释表明的参数设置:
     */
    static Map<String,String> parseParamLine(String line) throws Exception {
        Map<String,String> rtn=new HashMap<String,String>();
        line=line.trim();
        // Only a line starting with -- yields options; any other first line gives an empty map.
        if (line.startsWith("--")) {
            line=line.substring(2);
            // Pairs are split on & and each pair on =, keeping the first two pieces:
            // --IS_CACHE=Y&TTL=3600 gives IS_CACHE=Y and TTL=3600, a piece without = is dropped,
            // and A=b=c gives A=b.
            String[] arrSplit=line.split("[&]");
            for (String strSplit : arrSplit) {
                String[] arrSplitEqual=strSplit.split("[=]");
                if (arrSplitEqual.length>1) {
                    rtn.put(arrSplitEqual[0].trim(),arrSplitEqual[1].trim());
                }
            }
        }
        return rtn;
    }

    /**
     * 删除CODE_CODE中的某条记录
     */
    private static void delete(String tabName,String sqlRef) {
        PreparedStatement stmt=null;
        try {
            // Errors are only logged, so a failed delete does not stop loadSql from trying the
            // insert.
            stmt=conn.prepareStatement(
                    "DELETE FROM CODE_CODE WHERE TAB_NAME = ? AND SQL_REF = ?");
            stmt.setString(1,tabName);
            stmt.setString(2,sqlRef);
            stmt.execute();
        } catch (SQLException e) {
            log.error("deploy sql error! ["+tabName+","+sqlRef+"]",e);
        } finally {
            try {
                if (null != stmt) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("deploy sql error! ["+tabName+","+sqlRef+"]",e);
            }
        }
    }

    /**
     * 向CODE_CODE中插入记录; false when the statement was not inserted
     */
    private static boolean insert(String tabName,String sqlRef,String sqlStmt,
            String isCache,int ttl,String relTableName,String relParamName) {
        // SQL text longer than 4000 characters is skipped with an error and not inserted.
        if (sqlStmt.length()>4000) {
            log.error("["+tabName+","+sqlRef+"]SQL_STMT length larger than 4000!");
            return false;
        }

        PreparedStatement stmt=null;
        try {
            stmt=conn.prepareStatement(
                    "INSERT INTO CODE_CODE(TAB_NAME,SQL_REF,SQL_STMT,VERSION,CREA_STAFF,CREA_DATE,UPD_STAFF,UPD_DATE,IS_CACHE,TTL,REL_TAB_NAME,REL_PARAM_NAME)"
                            +" VALUES(?,?,?,?,'RC',SYSDATE,'RC',SYSDATE,?,?,?,?)");
            stmt.setString(1,tabName);
            stmt.setString(2,sqlRef);
            stmt.setString(3,sqlStmt);
            // VERSION is always 1, and the creating and updating staff are both the literal RC.
            stmt.setInt(4,1);
            // A file that did not choose Y or N is stored as N.
            stmt.setString(5,null==isCache?"N":isCache);
            stmt.setInt(6,ttl);
            stmt.setString(7,relTableName);
            stmt.setString(8,relParamName);

            stmt.execute();
        } catch (SQLException e) {
            log.error("deploy sql error! ["+tabName+","+sqlRef+"]",e);
            // Returning false makes loadSql roll back to its savepoint, which restores the row
            // that the delete removed.
            return false;
        } finally {
            try {
                if (null != stmt) {
                    stmt.close();
                }
                if (log.isDebugEnabled()) {
                    log.debug("deploy sql ok! ["+tabName+","+sqlRef+"]");
                }
            } catch (SQLException e) {
                log.error("deploy sql error! ["+tabName+","+sqlRef+"]",e);
            }
        }
        return true;
    }

    /**
     * 加载所有Oracle中Cache的表
     */
    private static void loadCacheTables() {
        PreparedStatement stmt=null;
        ResultSet rs=null;

        try {
            stmt=conn.prepareStatement(
                    "SELECT TABLE_NAME FROM CACHE_TABLES WHERE STATE = ?");
            // Only tables with STATE U count as cacheable.
            stmt.setString(1,"U");
            rs=stmt.executeQuery();
            while (rs.next()) {
                String tableName=rs.getString("TABLE_NAME");
                cacheTables.add(tableName);
            }
            System.out.println("+-------------------------------------+");
            System.out.println(" CACHE_TABLES: "+cacheTables.size());
            System.out.println("+-------------------------------------+");
        } catch (SQLException e) {
            // A failed query leaves the set empty or partly filled, so checkUseCache then marks
            // fewer statements as candidates.
            log.error("loadCacheTables error!",e);
        } finally {
            try {
                if (null != rs) {
                    rs.close();
                }
                if (null != stmt) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("loadCacheTables error!",e);
            }
        }
    }

    /**
     * 将一条sql加载到CODE_CODE表中
     */
    private static void loadSql(String tabName,File sqlFile) throws Exception {
        // The reference is the file name without a trailing .sql, so SEL_BY_ID.sql gives
        // SEL_BY_ID.
        String sqlRef=StringUtils.removeEnd(sqlFile.getName(),".sql");
        String relTableName="";
        String relParamName="";
        String isCache=null;
        // The default TTL of 86400 seconds is one day and is kept unless the first line sets TTL.
        int ttl=86400;

        log.info("   SQL: ["+tabName+","+sqlRef+"]");

        // 载入sql文件,生成sqlStmt
        StringBuilder sqlbuf=new StringBuilder(200);
        BufferedReader reader=new BufferedReader(new FileReader(sqlFile));
        int lineCnt=0;
        String line=null;
        while ((line=reader.readLine())!=null) {
            // Only the first line is read for options, and it then also goes through comment
            // trimming, so an option line such as --TTL=60 leaves nothing and is skipped.
            if (0==lineCnt++) {
                Map<String,String> params=parseParamLine(line);

                String strIsCache=params.get("IS_CACHE");
                if (null != strIsCache) {
                    // Values other than exactly Y or N leave isCache null, which later counts as
                    // not chosen.
                    if (strIsCache.equals("Y")) {
                        isCache="Y";
                    } else if (strIsCache.equals("N")) {
                        isCache="N";
                    }
                }

                String strTTL=params.get("TTL");
                // TTL is taken only when it is all digits; StringUtils.isNumeric rejects empty and
                // signed values, and a digit string beyond int range makes parseInt throw.
                if (null!=strTTL && StringUtils.isNumeric(strTTL)) {
                    ttl=Integer.parseInt(strTTL);
                }
            }
            // Lines that are empty after comment removal are dropped, and each kept line is
            // appended with a newline.
            line=trimSqlComment(line);
            if (line.trim().equals("")) {
                continue;
            }
            sqlbuf.append(line);
            sqlbuf.append("\n");
        }
        reader.close();

        String sql=sqlbuf.toString();
        String upperSqlRef=sqlRef.toUpperCase();
        // A file counts as a query when its reference starts with SEL in any case or its text
        // starts with SELECT; only then are tables and parameters extracted.
        String upperSql=sql.trim().toUpperCase();
        
        // 进行相应处理:
        if (upperSqlRef.startsWith("SEL") || upperSql.startsWith("SELECT")) {
            // 提取表名和参数名
            try {
                // Table names are joined with commas into REL_TAB_NAME, so tables A and B give
                // A,B.
                Set<String> tables=analyzer.extractTables(sql);
                relTableName=StringUtils.join(tables,',');
                // 检查可否缓存起来，最终决定权还是在于配置文件
                checkUseCache(isCache,sqlFile,tables);

                Set<String> parameters=analyzer.extractParameters(sql);
                relParamName=StringUtils.join(parameters,',');
            } catch (Exception e) {
                // Analyzer errors are logged and the file is still inserted; if parameter
                // extraction fails after table extraction succeeded, REL_TAB_NAME is kept and
                // REL_PARAM_NAME stays empty.
                log.error("["+tabName+","+sqlRef+"] syntax error!",e);
            }
        }

        // 写入数据库; a statement that is not inserted keeps the row it would replace
        Savepoint savepoint=conn.setSavepoint();
        // The delete and insert act as one replace under the savepoint; nothing is committed here,
        // because the caller commits.
        delete(tabName,sqlRef);
        if (!insert(tabName,sqlRef,sql,isCache,ttl,relTableName,relParamName)) {
            conn.rollback(savepoint);
        }
    }

    private static void checkUseCache(String isCache,File sqlFile,
            Set<String> tables) {

        // A statement is a candidate only if every table it reads is cacheable; when no tables
        // were found, the flag stays true.
        boolean couldCache=true;
        for (String tableName : tables) {
            boolean contains=cacheTables.contains(tableName);
            if (!contains) {
                // 存在一条不en_cache 就不能了
                couldCache=false;
            }
        }
        // Files that set IS_CACHE explicitly are never listed, whichever value they chose.
        if (null==isCache && couldCache) {
            // 显然可以加入到LIST中
            canUseCacheSqls.add(sqlFile.getAbsolutePath());
        }
    }

    /**
     * 将sql文件目录整个加载到CODE_CODE表中
     */
    private static void loadDirectory(File dir) throws Exception {
        log.info("DIR: "+dir);
        // Only plain files ending in .sql are loaded, and the directory's own name becomes the
        // table name for each of them.
        for (File sqlFile : dir.listFiles()) {
            if (sqlFile.isFile() && sqlFile.getName().endsWith(".sql")) {
                loadSql(dir.getName(),sqlFile);
            }
        }
        // There is one commit per directory, so directories already loaded stay committed if a
        // later one fails.
        conn.commit();
    }

    /**
     * 获取SQL标识
     */
    private static String getSqlRef(String pathname) {
        return FilenameUtils.getBaseName(pathname);
    }

    /**
     * sql文件所在的目录名即为配置的数据库表表名
     */
    private static String getTabName(String pathname) {
        // The directory part of the path is split on / and its last piece is the table name:
        // /data/sql/TD_A/SEL_X.sql gives TD_A, and a bare file name gives an empty name.
        String[] splits=FilenameUtils.getFullPath(pathname).split("/");
        if ((null==splits) || (0==splits.length)) {
            throw new RuntimeException("pathname error! "+pathname);
        } else {
            return splits[splits.length-1];
        }
    }

    private static void printUsage() {
        System.err.println("Usage: ");
        System.err.println("    java com.valvalio.biz.codecode.CCLoader --forceCache true --datasource cen1 --dirFile dir.txt ");
        System.err.println("    java com.valvalio.biz.codecode.CCLoader --forceCache true --datasource cen2 --sqlFile sql.txt ");
    }

    public static void main(String[] args) throws Exception {
        String node=System.getProperty("wade.server.name","ccd-deploy");
        System.setProperty("wade.server.name",node);
        // Exactly four arguments are expected: --datasource, its name, --dirFile or --sqlFile, and
        // the list file path.
        if (args.length != 4) {
            printUsage();
            return;
        }

        // If the first argument is not --datasource or the connection lookup fails, conn stays
        // null and usage is printed.
        if (args[0].equals("--datasource")) {
            try {
                IConnectionManager manager=ConnectionManagerFactory.getConnectionManager();
                conn=manager.getConnection(args[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null==conn) {
            printUsage();
            return;
        }

        try {
            // 首先加载所有能Cache的表
            loadCacheTables();
        
            // Loading waits two seconds after the cacheable-table count is printed.
            Thread.sleep(2000);

            if (args[2].equals("--dirFile")) {
                BufferedReader reader=new BufferedReader(new FileReader(new File(
                        args[3])));
                try {
                    String line=null;
                    while ((line=reader.readLine())!=null) {
                        // Lines that start with # after trimming are skipped in both list formats.
                        if (line.trim().startsWith("#")) {
                            continue;
                        }
                        File dir=new File(line);
                
                        // Each listed line is a parent directory whose children are table folders;
                        // a missing or empty directory is skipped, but any plain file among the
                        // children stops the run with an exception.
                        File[] files = dir.listFiles();
                        if(null == files || files.length == 0){
                        	continue;
                        }
                        for(File file : files){
                        	if(!file.isDirectory()){
                        		throw new RuntimeException(file + " is not directory!");
                        	}
                        	loadDirectory(file);
                        }
                    }
                } finally {
                    reader.close();
                }
            } else if (args[2].equals("--sqlFile")) {
                BufferedReader reader=new BufferedReader(new FileReader(new File(
                        args[3])));
                try {
                    String line=null;
                    while ((line=reader.readLine())!=null) {
                        if (line.trim().startsWith("#")) {
                            continue;
                        }
                        // Each line is a path to one .sql file, and its parent folder name is the
                        // table name; everything is committed once, after the last line.
                        String tabName=getTabName(line);
                        File sqlFile=new File(line);
                        loadSql(tabName,sqlFile);
                    }
                    conn.commit();

                } finally {
                    reader.close();
                }
            } else {
                // An unknown mode still falls through to print the candidate list and the
                // completion banner.
                printUsage();
            }

            // 最后打印canUseCacheSqls
            System.out.println("+-----------------------------+");
            System.out.println("|    SHOULD BE CACHED LIST    |");
            System.out.println("+-----------------------------+");
            for (String sql : canUseCacheSqls) {
                System.out.println(sql);
            }
            System.out.println("+-----------------------------+");
            System.out.println("|      DEPLOY COMPLETED!      |");
            System.out.println("+-----------------------------+");
        } finally {
            // The connection is closed and cleared even when loading throws.
            conn.close();
            conn=null;
        }
    }

}
