/*
 * Command-line tool that lists the tables referenced by SELECT statement files. main reads a file
 * naming parent directories and treats each subdirectory as one table's folder. scanDirectory
 * hands each SEL*.sql file in that folder to scanSql, which rebuilds the statement from the file's
 * non-blank lines and passes it to the shared Oracle syntax analyzer. The table names it returns
 * accumulate in the static sorted set, which main prints with a count once every directory is
 * scanned.
 */
package com.valvalio.biz.codecode;

import com.valvalio.biz.codecode.syntax.OracleSQLSyntaxAnalyzer;
import com.valvalio.biz.codecode.syntax.interfaces.ISQLSyntaxAnalyzer;
import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * 统计CCD涉及到的所有表名
 */
public class CCTable {
    private static final Logger log = Logger.getLogger(CCTable.class);

    private final static ISQLSyntaxAnalyzer analyzer = OracleSQLSyntaxAnalyzer
            .getInstance();

    /**
     * CCD涉及的所有表名
     */
    private final static Set<String> tableList = new TreeSet<String>();

    private static void printUsage() {
        System.err.println("Usage: ");
        System.err
                .println("    java com.valvalio.biz.codecode.CCTable cen1 --dirFile crm-dir.txt");
        System.err
                .println("    java com.valvalio.biz.codecode.CCTable cen2 --dirFile act-dir.txt");
    }

    /**
     * 解析本节点的sql文件
     * 
     * @param tabName
     * @param sqlFile
     * @throws Exception
     */
    private static void scanSql(String tabName, File sqlFile) throws Exception {
        // The file name without ".sql" becomes the alias used in the prefix test and in error
        // logs; for example, SEL_USER.sql gives SEL_USER.
        String sqlRef = StringUtils.removeEnd(sqlFile.getName(), ".sql");
        String relTableName = "";
        String relParamName = "";
        String isCache = "N";
        int ttl = 24 * 60 * 60; // 默认24小时

        StringBuilder sqlbuf = new StringBuilder(200);
        // step1: 读取Sql语句
        BufferedReader reader = new BufferedReader(new FileReader(sqlFile));
        int lineCnt = 0;
        for (String line = null; (line = reader.readLine()) != null;) {
            // The first line is read as a settings line. It still goes through the comment trim
            // below like every other line, and it is kept if it is not blank.
            if (0 == lineCnt++) {
                // 处理配置行
                Map<String, String> params = CCLoader.parseParamLine(line);
                String strIsCache = params.get("IS_CACHE");
                if (null != strIsCache && strIsCache.equals("Y")) {
                    isCache = "Y";
                }

                // process ttl
                String strTTL = params.get("TTL");
                if (null != strTTL && StringUtils.isNumeric(strTTL)) {
                    ttl = Integer.parseInt(strTTL);
                }

            }

            // 以下是拼去注释和上下空白的SQL
            line = CCLoader.trimSqlComment(line);
            // Blank lines, including those left empty once comments are trimmed, are dropped, and
            // each kept line ends with a newline.
            if (line.trim().equals("")) continue;
            sqlbuf.append(line).append("\n");
        }
        reader.close();
        String sql = sqlbuf.toString();
        // 如果是SELECT开头,进行SQL语法解析
        if (sqlRef.startsWith("SEL")) {
            // step2: 语法解析，解析SQL语法树
            try {
                Set<String> tables = analyzer.extractTables(sql);
                tableList.addAll(tables);
            } catch (Exception e) {
                // A parse failure is logged with the folder name and alias, and the scan
                // continues. One bad file only leaves its tables out of the list.
                log.error("[" + tabName + "," + sqlRef + "] syntax error!", e);
            }
        }
    }

    /**
     * 解析某个表名的文件夹
     * 
     * @param dir
     * @throws Exception
     */
    private static void scanDirectory(File dir) throws Exception {
        // Non-files, files not ending in .sql, and files whose name does not start with SEL are
        // skipped. The folder name is passed on only for error messages.
        for (File sqlFile : dir.listFiles()) {
            // 过滤掉非SQL结尾的文件
            // SQL语句仅是SELECT，其他例如：INSERT,UPDATE,DELETE,MERGE不处理
            if (!sqlFile.isFile() || !sqlFile.getName().endsWith(".sql")
                    || !sqlFile.getName().startsWith("SEL")) continue;
            // 开始解析SQL文件
            scanSql(dir.getName(), sqlFile);
        }
    }

    /**
     * 主程序入口
     * 
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        String node = "ccd-deploy";
        // An already-set value of this system property wins; otherwise the default is written
        // back.
        node = System.getProperty("wade.server.name", node); // 节点别名
        System.setProperty("wade.server.name", node);
        // 处理输入参数
        if (args.length != 3) {
            // Exactly three arguments are required.
            printUsage();
            return;
        }
        // step1: 产生待处理表名的列表
        if (args[1].equals("--dirFile")) {
            BufferedReader reader = new BufferedReader(new FileReader(new File(
                    args[2])));
            for (String line = null; (line = reader.readLine()) != null;) {
                // skip comment
                if (line.trim().startsWith("#")) continue;
                File dir = new File(line);
                // 目录不存在或为空则跳过
                File files[] = dir.listFiles();
                // listFiles returns null for a path that does not exist or is not a directory, so
                // such lines are skipped, like empty directories.
                if (null == files || files.length == 0) continue;
                // 遍历所有子目录
                for (File file : files) {
                    // Every entry under a listed directory must be a folder, and a plain file
                    // aborts the whole run.
                    if (!file.isDirectory()) throw new RuntimeException(file
                            + " is not directory!");
                    // 每个表的目录名，就是表名，下面有SQL文件
                    scanDirectory(file);
                }
            }
            reader.close();
            // 分析完毕后，把所有表名输出来
            System.out
                    .println("+---------------------------------------------------------+");
            System.out.printf("            CCD涉及的表名清单,总计%d张\n", tableList.size());
            System.out
                    .println("+---------------------------------------------------------+");
            // The TreeSet yields the names sorted and without duplicates, whichever files they
            // came from.
            for (String tableName : tableList)
                System.out.println(tableName);
        }
    }
}
