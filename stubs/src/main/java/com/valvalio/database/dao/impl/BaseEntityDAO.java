// Stand-in for the framework class com.valvalio.database.dao.impl.BaseEntityDAO (the framework itself is not available).
package com.valvalio.database.dao.impl;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Map;

import com.valvalio.common.data.impl.Pagination;
import com.valvalio.database.jdbc.IResultSetReader;
import com.valvalio.database.orm.bo.BOEntity;

/** A DAO for business entities of type T on a named connection. */
public class BaseEntityDAO<T extends BOEntity> extends BaseDAO {

    public BaseEntityDAO(String connName) {
        setDataSourceName(connName);
    }

    /** Runs a query whose {@code :NAME} markers bind from the map; one page when a pagination is given. */
    public <Rs extends Serializable, Row extends Serializable> Rs executeQuery(IResultSetReader<Rs, Row> reader, String sql, Map<String, String> params, Pagination pagin) throws SQLException {
        return runQuery(reader, sql, params, pagin);
    }
}
