/*
 * Holds one named SQL statement and its settings: the table it belongs to, its alias, the
 * statement text, a cache flag, a TTL, and the sets of referenced tables and parameter names. The
 * statement setter also fills a derived list of lines, and the two reference setters split
 * comma-separated text into sets. Those derived views match the raw input only when they are
 * filled through these setters.
 */
package com.valvalio.biz.codecode;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CCRecord implements Serializable{
    private static final long serialVersionUID = -4541046962684800701L;
    /**
     * 表名
     */
    private String tabName ;
    /**
     * sql的别名
     */
    private String sqlRef ;
    /**
     * sql的内容
     */
    private String sqlStmt ;
    /**
     * 按行分割的SQL语句，去掉空行，每行前加一个空格
     */
    private List<String> sqlStmtLines;
    /**
     * 是否需要本地缓存
     */
    private char isCache ;
    /**
     * TTL设置，单位秒
     */
    private int ttl;
    /**
     * SQL语句涉及到的表名，设置时多个用逗号分隔
     */
    private Set<String> refTabName = new HashSet<String>();
    /**
     * 输入参数名，设置时多个用逗号分隔
     */
    private Set<String> refParamName = new HashSet<String>();

    public Set<String> getRefTabName() {
        return refTabName;
    }

    /**
     * Adds to whatever the set already holds rather than replacing it, and blank input leaves it
     * unchanged. Parts are not trimmed, so "A, B" yields "A" and " B", and repeated names collapse
     * in the set.
     */
    public void setRefTabName(String refTabName) {
        if (StringUtils.isBlank(refTabName)) return;
        String[] tableNames = StringUtils.split(refTabName, ',');
        for (String tableName : tableNames) {
            this.refTabName.add(tableName);
        }
    }

    public Set<String> getRefParamName() {
        return refParamName;
    }

    /**
     * Same splitting and accumulating rules as setRefTabName.
     */
    public void setRefParamName(String refParamName) {
        if (StringUtils.isBlank(refParamName)) return;
        String[] paramNames = StringUtils.split(refParamName, ',');
        for (String paramName : paramNames) {
            this.refParamName.add(paramName);
        }
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getSqlRef() {
        return sqlRef;
    }

    public void setSqlRef(String sqlRef) {
        this.sqlRef = sqlRef;
    }

    public String getSqlStmt() {
        return sqlStmt;
    }

    public void setSqlStmt(String sqlStmt) {
        this.sqlStmt = sqlStmt;
        List<String> lines = new LinkedList<String>();
        // StringUtils.split merges consecutive newlines and drops empty tokens, and lines holding
        // only whitespace are removed by the trim test below. For "SELECT a\n\n  FROM t" the list
        // becomes " SELECT a" and "   FROM t".
        for (String line : StringUtils.split(sqlStmt, '\n')) {
            if (!"".equals(line.trim())) {
                lines.add(" " + line);
            }
        }
        this.sqlStmtLines = lines;
    }

    public void setCache(char isCache) {
        this.isCache = isCache;
    }
    
    public boolean isCache() {
        // Only an uppercase 'Y' counts, so the unset default character gives false.
        return 'Y' == this.isCache;
    }

    public int getTTL() {
        return ttl;
    }

    public void setTTL(int ttl) {
        // Negative values are clamped, so -5 is stored as 0.
        if (ttl < 0) ttl = 0;
        this.ttl = ttl;
    }

    public List<String> getSqlStmtLines() {
        return sqlStmtLines;
    }
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("tabName=" + this.getTabName() + ",");
        sb.append("sqlRef=" + this.getSqlRef() + ",");
        sb.append("sqlStmt=" + this.getSqlStmt() + ",");
        sb.append("isCache=" + this.isCache() + ",");
        return sb.toString();
    }

}
