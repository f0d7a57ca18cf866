package com.valvalio.biz.codecode.syntax.interfaces;

import java.util.Set;

/**
 * 本接口用于对SQL语句解析语法树，从而解析出SQL中的 表名和参数名称
 */
public interface ISQLSyntaxAnalyzer {

    /**
     * 从SQL语句中解析出输入参数
     * 
     * @param sql 输入的SQL语句
     * @return 参数名集合
     * @throws Exception
     */
    Set<String> extractParameters(String sql) throws Exception;

    /**
     * 从SQL语句中解析出SQL语句所引用到的表名
     * 
     * @param sql 输入的SQL语句
     * @return 解析得到的表名列表
     * @throws Exception
     */
    Set<String> extractTables(String sql) throws Exception;

}
