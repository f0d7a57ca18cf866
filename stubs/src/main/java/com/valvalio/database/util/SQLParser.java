// Stand-in for the framework class com.valvalio.database.util.SQLParser (the framework itself is not available).
package com.valvalio.database.util;

import com.valvalio.common.data.IData;
import com.valvalio.database.jdbc.JdbcHelper;

/**
 * Builds a statement from optional fragments: a fragment is kept when every {@code :NAME} in it
 * (outside quoted text and comments) has a non-null, non-empty value in the parameters; a fragment
 * without names is always kept. The names stay in the text and are bound from the same parameters.
 */
public class SQLParser {

    private final IData params;
    private final StringBuilder sql = new StringBuilder();

    public SQLParser(IData params) {
        this.params = params;
    }

    public void addSQL(String fragment) {
        if (fragment == null) {
            return;
        }
        for (String name : JdbcHelper.parse(fragment).names) {
            Object value = JdbcHelper.lookup(params, name);
            if (value instanceof String[]) {
                String[] values = (String[]) value;
                value = values.length == 0 ? null : values[0];
            }
            if (value == null || value.toString().length() == 0) {
                return;
            }
        }
        sql.append(fragment);
    }

    public String getSQL() {
        return sql.toString();
    }

    /** The parameters the statement is bound from. */
    public IData getParams() {
        return params;
    }
}
