// Stand-in for the framework class com.valvalio.database.orm.sql.SQLMapper (the framework itself is not available).
package com.valvalio.database.orm.sql;

import com.valvalio.database.orm.bo.BOEntity;

/** Builds SQL for entities. */
public class SQLMapper {

    /** {@code SELECT [DISTINCT] <columns or *> FROM <table>}, with no WHERE clause. */
    public String select(BOEntity bo, String[] columns, boolean distinct) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        if (columns == null || columns.length == 0) {
            sql.append('*');
        } else {
            for (int i = 0; i < columns.length; i++) {
                sql.append(i == 0 ? "" : ", ").append(columns[i]);
            }
        }
        return sql.append(" FROM ").append(bo.getTableName()).toString();
    }
}
